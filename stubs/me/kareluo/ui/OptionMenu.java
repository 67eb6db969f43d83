// Stand-in for OptionMenu of kareluo's PopupMenuView (me.kareluo.ui:popmenu, not served): only a superclass here.
package me.kareluo.ui;

public class OptionMenu {
}
