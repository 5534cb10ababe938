/*
 * Lays out the views of one screen for the current size. After every view is scaled, the control
 * label gets a height and text size by orientation and is pinned near the bottom edge. It is then
 * made square and centred, and the time label, progress bar and message label are stacked upward
 * from it. The title label fills the vertical room left between the version label and the message
 * label. Each step reads positions that earlier steps set, so the statement order must be kept.
 */
package com.syverel.pearl.designerscripts;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.LayoutBuilder;

import java.util.LinkedHashMap;

public class LS_1 {
public static void LS_general(LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views, int width, int height, float scale) {
anywheresoftware.b4a.keywords.LayoutBuilder.setScaleRate(0.3d);
anywheresoftware.b4a.keywords.LayoutBuilder.scaleAll(views);
if (BA.ObjectToBoolean(""+anywheresoftware.b4a.keywords.LayoutBuilder.isPortrait()+"")) { 
 views.get("labelcontrol").vw.setHeight((int)((100d) * scale));
((anywheresoftware.b4a.keywords.LayoutBuilder.DesignerTextSizeMethod)views.get("labelcontrol").vw).setTextSize((float)(80d));
 // Portrait offset from the bottom edge: with scale 2 and height 1000 the label is 200 tall and
 // its top is 1000 - 40 - 200 = 760.
 views.get("labelcontrol").vw.setTop((int)(0d + 0 + height - (20d) * scale - views.get("labelcontrol").vw.getHeight()));
 views.get("labelmode").vw.setTop((int)(0d + 0 + height - (40d) * scale - views.get("labelmode").vw.getHeight()));
 views.get("labelcache").vw.setTop((int)(0d + 0 + height - (40d) * scale - views.get("labelcache").vw.getHeight()));
 } else{
 views.get("labelcontrol").vw.setHeight((int)((80d) * scale));
((anywheresoftware.b4a.keywords.LayoutBuilder.DesignerTextSizeMethod)views.get("labelcontrol").vw).setTextSize((float)(60d));
 views.get("labelcontrol").vw.setTop((int)(0d + 0 + height - (10d) * scale - views.get("labelcontrol").vw.getHeight()));
 views.get("labelmode").vw.setTop((int)(0d + 0 + 0 + height -  (20d) * scale - views.get("labelmode").vw.getHeight()));
views.get("labelcache").vw.setTop((int)(0d + 0 + 0 + height - (20d) * scale - views.get("labelcache").vw.getHeight()));
 };
// Width copies the height chosen by orientation, which keeps the control label square. Left is
// half the screen width minus half the label width, using integer halving, so a width of 800 and a
// label of 200 give a left of 300.
views.get("labelcontrol").vw.setWidth((int)(views.get("labelcontrol").vw.getHeight()));
views.get("labelcontrol").vw.setLeft((int)(0d + 0.5 * width - views.get("labelcontrol").vw.getWidth()/2));
views.get("labeltime").vw.setTop((int)(0d + 0 + views.get("labelcontrol").vw.getTop() - views.get("labeltime").vw.getHeight()));
views.get("progressbarposition").vw.setTop((int)(0d + 0 + views.get("labeltime").vw.getTop() - views.get("progressbarposition").vw.getHeight()));
views.get("labelmessage").vw.setTop((int)(0d + 0 + views.get("progressbarposition").vw.getTop() - views.get("labelmessage").vw.getHeight()));
// If the gap below the version label is at least 100, the title starts one message-label height
// below the version bottom. For example, version bottom 50, message top 300 and message height 40
// give a title top of 90 and a height of 210.
if ((views.get("labelmessage").vw.getTop())-(0d + 0 + views.get("labelversion").vw.getTop() + views.get("labelversion").vw.getHeight())>=100d) { 
views.get("labeltitle").vw.setTop((int)(0d + 0 + views.get("labelversion").vw.getTop() + views.get("labelversion").vw.getHeight() + views.get("labelmessage").vw.getHeight()));
views.get("labeltitle").vw.setHeight((int)((views.get("labelmessage").vw.getTop()) - (0d + 0 + views.get("labelversion").vw.getTop() + views.get("labelversion").vw.getHeight() + views.get("labelmessage").vw.getHeight())));
} else{
// A smaller gap is filled from the version bottom to the message top with no margin.
views.get("labeltitle").vw.setTop((int)(0d + 0 + views.get("labelversion").vw.getTop() + views.get("labelversion").vw.getHeight()));
views.get("labeltitle").vw.setHeight((int)((views.get("labelmessage").vw.getTop()) - (0d + 0 + views.get("labelversion").vw.getTop() + views.get("labelversion").vw.getHeight())));
};
}
}
