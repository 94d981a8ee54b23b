/*
 * Labels the two-column details tree. Column 0 shows a market item's name, or the dependency
 * string itself with a warning icon. Column 1 shows the item type's friendly name, and only for
 * market items. Every other column or element gets null, which leaves it blank.
 */
package io.toro.coder.integrate.ui.marketplace;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.marketplace.core.market.MarketItem;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

public class MarketItemLabelProvider extends BaseLabelProvider implements ITableLabelProvider {

    @Override
    public Image getColumnImage(Object element, int columnIndex) {
        // Strings are the "Depends on" rows, so only those rows carry the warning image, and only
        // in the first column.
        if (element instanceof String && columnIndex == 0) {
            return CoderUIPlugin.getImage(Images.WARNING);
        }
        return null;
    }

    @Override
    public String getColumnText(Object element, int columnIndex) {
        switch (columnIndex) {
        case 0:
            if (element instanceof MarketItem) {
                return ((MarketItem) element).name();
            } else if (element instanceof String) {
                return element.toString();
            }
            break;
        case 1:
            if (element instanceof MarketItem) {
                return ((MarketItem) element).type().getFriendlyName();
            }
            break;
        }
        return null;
    }

}
