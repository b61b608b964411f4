package com.qmuiteam.qmui.widget.popup;

/** Stand-in for QMUI 1.x QMUIListPopup: only the type of a field that is never assigned (plain stand-in). */
public class QMUIListPopup {
}
