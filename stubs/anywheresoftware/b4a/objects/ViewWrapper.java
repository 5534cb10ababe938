// Stand-in for the B4A runtime class ViewWrapper, written from this project's callers (designerscripts).
package anywheresoftware.b4a.objects;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import anywheresoftware.b4a.AbsObjectWrapper;

// Views sit in a FrameLayout at absolute positions: left/top are the margins of their FrameLayout.LayoutParams.
public class ViewWrapper<T extends View> extends AbsObjectWrapper<T> {
    private FrameLayout.LayoutParams lp() {
        return (FrameLayout.LayoutParams) getObject().getLayoutParams();
    }

    private void apply(FrameLayout.LayoutParams p) {
        p.gravity = Gravity.TOP | Gravity.LEFT;
        getObject().setLayoutParams(p);
    }

    public int getLeft() { return lp().leftMargin; }
    public void setLeft(int left) { FrameLayout.LayoutParams p = lp(); p.leftMargin = left; apply(p); }
    public int getTop() { return lp().topMargin; }
    public void setTop(int top) { FrameLayout.LayoutParams p = lp(); p.topMargin = top; apply(p); }
    public int getWidth() { return lp().width; }
    public void setWidth(int width) { FrameLayout.LayoutParams p = lp(); p.width = width; apply(p); }
    public int getHeight() { return lp().height; }
    public void setHeight(int height) { FrameLayout.LayoutParams p = lp(); p.height = height; apply(p); }
}
