// Stand-in for the B4A runtime class ProgressBarWrapper, written from this project's callers (main).
package anywheresoftware.b4a.objects;

import android.widget.ProgressBar;

public class ProgressBarWrapper extends ViewWrapper<ProgressBar> {
    public void setProgress(int value) { getObject().setProgress(value); }
}
