// Stand-in for the B4A runtime class ButtonWrapper, written from this project's callers (settings layout).
package anywheresoftware.b4a.objects;

// A Button is a TextView: it shares the label's members.
public class ButtonWrapper extends LabelWrapper {
}
