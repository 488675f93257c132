/*
 * Field holder for the page element under the mouse; hyperlink handling reads its link URL.
 */
package org.dm.webkit;

import java.awt.Rectangle;

public class WebKitElementInfo {
    String imageAltString;
    Rectangle imageRect;
    String imageURLString;
    boolean elementSelected;
    String linkURLString;
    String linkTitle;
    String linkLabel;
    int modifyer;
}
