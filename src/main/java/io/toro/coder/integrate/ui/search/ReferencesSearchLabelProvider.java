/*
 * Gives text and icons for the references tree built by ReferencesSearchContentProvider. Instance
 * entries show their name and total match count. Matches use a content-type presenter's text and
 * image when one is registered. Match entries show their begin position.
 */
package io.toro.coder.integrate.ui.search;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.util.CoderStyler;
import io.toro.integrate.core.search.code.Position;
import io.toro.integrate.core.search.code.ReferenceSearchResult;
import io.toro.integrate.core.search.code.ReferenceSearchResult.Match;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider for references tree, provides labels and styled labels and images etc.
 *
 * @(#) ReferencesSearchLabelProvider.java
 */
public class ReferencesSearchLabelProvider extends BaseLabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {

    @Override
    public StyledString getStyledText(Object element) {
        StyledString styledString = new StyledString();
        if (element instanceof Map.Entry) {
            Map.Entry<String, ReferenceSearchResult> entry = (Map.Entry<String, ReferenceSearchResult>) element;
            // E.g. "dev - 5 matches. " for instance "dev" with five total references.
            styledString.append(String.format("%s - %s matches. ", entry.getKey(), entry.getValue().totalMatches()));
        } else if (element instanceof Match) {
            Match match = (Match) element;
            Optional<SearchMatchPresenter> presenter = SearchMatchPresenterExtensionManager.getInstance()
                    .getPresenter(match.contentType());
            // Presenter text wins when it is non-empty: styled text if the presenter is an
            // IStyledLabelProvider, otherwise non-blank plain text.
            boolean handled = false;
            if (presenter.isPresent()) {
                if (presenter.get() instanceof IStyledLabelProvider) {
                    StyledString presenterStyledText = ((IStyledLabelProvider) presenter.get()).getStyledText(match);
                    if (presenterStyledText != null && presenterStyledText.length() != 0) {
                        styledString.append(presenterStyledText);
                        handled = true;
                    }
                } else {
                    String text = presenter.get().getText(match);
                    if (StringUtils.isNotBlank(text)) {
                        styledString.append(text);
                        handled = true;
                    }
                }
            }
            // Without presenter text the label is "location (count)"; with it, only " (count)" is
            // added, in gray.
            if (!handled) {
                styledString.append(String.format("%s (%s)", match.location(), match.entries().size()));
            } else {
                styledString.append(String.format(" (%s)", match.entries().size()), CoderStyler.getGrayStyler());
            }
        } else if (element instanceof Match.Entry) {
            Position beginlocation = ((Match.Entry) element).begin();
            // A column of -1 means only the line is known, so "42" is shown; otherwise it is "42 :
            // 7".
            if (beginlocation.column() == -1) {
                styledString.append(String.valueOf(beginlocation.line()));
            } else {
                styledString.append(String.format("%s : %s", beginlocation.line(), beginlocation.column()));
            }
        }
        return styledString;
    }

    @Override
    public Image getImage(Object element) {
        Image image = null;
        if (element instanceof Map.Entry) {
            image = CoderUIPlugin.getImage(Images.SERVER);
        }
        if (element instanceof Match) {
            Match match = (Match) element;
            // A presenter image is preferred; with no presenter, the plugin image keyed by the
            // content type is used.
            image = SearchMatchPresenterExtensionManager.getInstance().getPresenter(match.contentType())
                    .map((presenter) -> presenter.getImage(match))
                    .orElse(CoderUIPlugin.getImage(match.contentType()));
        } else if (element instanceof Match.Entry) {
            image = CoderUIPlugin.getImage(Images.ARROW_RIGHT);
        }
        return image;
    }

}
