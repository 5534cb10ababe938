/*
 * Places the OK and cancel buttons side by side around the screen's vertical centre line. Every
 * label and edit text is then stretched to span from the cancel button's left edge to the OK
 * button's right edge.
 */
package com.syverel.pearl.designerscripts;

import anywheresoftware.b4a.keywords.LayoutBuilder;

import java.util.LinkedHashMap;

public class LS_2 {
public static void LS_general(LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views, int width, int height, float scale) {
anywheresoftware.b4a.keywords.LayoutBuilder.setScaleRate(0.3d);
anywheresoftware.b4a.keywords.LayoutBuilder.scaleAll(views);
// OK sits right of centre and cancel left of it, each pushed out by 5 * scale. With a width of
// 600, buttons 100 wide and scale 2, the lefts are 310 and 190, leaving a gap of 20.
views.get("buttonok").vw.setLeft((int)(0d + 0 + 0.5 * width + views.get("buttonok").vw.getWidth()/2d + (5d * scale) - views.get("buttonok").vw.getWidth()/2));
views.get("buttoncancel").vw.setLeft((int)(0d + 0 + 0.5 * width - (views.get("buttoncancel").vw.getWidth()/2d + (5d * scale)) - views.get("buttoncancel").vw.getWidth()/2));
// The spans below read the button lefts, so the buttons must be placed first. In the example above
// each width is 310 + 100 - 190 = 220.
views.get("label1").vw.setLeft((int)(0d + 0d + views.get("buttoncancel").vw.getLeft()));
views.get("label1").vw.setWidth((int)(0d + views.get("buttonok").vw.getLeft() + views.get("buttonok").vw.getWidth() - views.get("buttoncancel").vw.getLeft()));
views.get("edittexthost").vw.setLeft((int)(0d + 0d + views.get("buttoncancel").vw.getLeft()));
views.get("edittexthost").vw.setWidth((int)(0d + views.get("buttonok").vw.getLeft() + views.get("buttonok").vw.getWidth() - views.get("buttoncancel").vw.getLeft()));
views.get("label2").vw.setLeft((int)(0d + 0d + views.get("buttoncancel").vw.getLeft()));
views.get("label2").vw.setWidth((int)(0d + views.get("buttonok").vw.getLeft() + views.get("buttonok").vw.getWidth() - views.get("buttoncancel").vw.getLeft()));
views.get("edittextdeviceid").vw.setLeft((int)(0d + 0d + views.get("buttoncancel").vw.getLeft()));
views.get("edittextdeviceid").vw.setWidth((int)(0d + views.get("buttonok").vw.getLeft() + views.get("buttonok").vw.getWidth() - views.get("buttoncancel").vw.getLeft()));
views.get("label3").vw.setLeft((int)(0d + 0d + views.get("buttoncancel").vw.getLeft()));
views.get("label3").vw.setWidth((int)(0d + views.get("buttonok").vw.getLeft() + views.get("buttonok").vw.getWidth() - views.get("buttoncancel").vw.getLeft()));
views.get("edittexttoken").vw.setLeft((int)(0d + 0d + views.get("buttoncancel").vw.getLeft()));
views.get("edittexttoken").vw.setWidth((int)(0d + views.get("buttonok").vw.getLeft() + views.get("buttonok").vw.getWidth() - views.get("buttoncancel").vw.getLeft()));
}
}
