/*
 * Gives the service picker tree its text and icons for service groups, services and the Loading
 * and empty-result placeholders. getText reuses the styled text so both forms show the same
 * string, and an element of any other kind gets an empty label.
 */
package io.toro.coder.integrate.ui.invocation.servicepicker;

import io.toro.coder.integrate.ui.invocation.InvocableServiceUtil;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.util.CoderStyler;
import io.toro.integrate.core.invocation.Service;
import io.toro.integrate.core.invocation.ServiceGroup;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

class ServiceGroupLabelProvider extends LabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {

    @Override
    public String getText(final Object element) {

        return getStyledText(element).getString();
    }

    @Override
    public StyledString getStyledText(final Object element) {

        StyledString text = new StyledString();
        if (element instanceof ServiceGroup) {
            text.append(((ServiceGroup) element).name());
        } else if (element instanceof Service) {
            InvocableServiceUtil.makeServiceLabel((Service) element, text);
        } else if (element instanceof LoadingServiceGroup) {
            text.append("Loading...", CoderStyler.getBoldStyler());
        } else if (element instanceof EmptyServiceGroupResult) {
            text.append("Your search returned no matches", CoderStyler.getBoldStyler());
        }

        return text;
    }

    @Override
    public Image getImage(final Object element) {

        if (element instanceof ServiceGroup) {
            // G-Loop and Flux groups get their own icons; every other group type shows the class
            // icon.
            switch (((ServiceGroup) element).type()) {
                case GLOOP:
                    return CoderUIPlugin.getImage(Images.GLOOP);
                case FLUX:
                    return CoderUIPlugin.getImage(Images.FLUX);
                default:
                    return CoderUIPlugin.getImage(Images.GROOVY_CLASS);
            }
        } else if (element instanceof Service) {
            return CoderUIPlugin.getImage(Images.GROOVY_METHOD);
        } else if (element instanceof LoadingServiceGroup) {
            return CoderUIPlugin.getImage(Images.REFRESH);
        }

        // Also reached for EmptyServiceGroupResult, which therefore shows no icon, because
        // LabelProvider returns null by default.
        return super.getImage(element);
    }
}
