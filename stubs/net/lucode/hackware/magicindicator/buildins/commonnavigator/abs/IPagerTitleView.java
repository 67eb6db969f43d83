// Stands in for MagicIndicator (net.lucode.hackware.magicindicator, not served): only the members the app calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

/**
 * A title of the strip; it is told whether its page is the selected one.
 */
public interface IPagerTitleView {
    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);
}
