// Stand-in for the B4A runtime class EditTextWrapper, written from this project's callers (settings).
package anywheresoftware.b4a.objects;

// An EditText is a TextView: getText/setText come from the label.
public class EditTextWrapper extends LabelWrapper {
}
