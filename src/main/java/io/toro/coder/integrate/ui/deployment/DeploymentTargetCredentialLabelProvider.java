/*
 * Turns a deployment target, or a credential type given directly, into the text for the
 * credentials column, with no image and no styling.
 */
package io.toro.coder.integrate.ui.deployment;

import io.toro.coder.integrate.api.deployment.DeploymentTargetCredential;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

public class DeploymentTargetCredentialLabelProvider extends LabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider
{
    @Override
    public String getText( Object element )
    {
        // A target is first replaced by its credential type, so both kinds of element go through
        // the same switch below.
        if( element instanceof DeploymentTarget ) {
            element = ((DeploymentTarget)element).getCredentialType();
        }
        if( element instanceof DeploymentTargetCredential.CredentialType ) {
            switch( (DeploymentTargetCredential.CredentialType)element )
            {
                case BASIC:
                    return "Basic Authentication";
                case OAUTH2:
                    return "OAuth2 Access Token";
                default:
                    break;
            }
        }
        // Reached for UNKNOWN, for any other element type and for null. A target with no stored
        // credential therefore reads "(Not Configured)".
        return "(Not Configured)";
    }

    @Override
    public Image getImage( Object element )
    {
        return null;
    }

    @Override
    public StyledString getStyledText( Object element )
    {
        return new StyledString( getText( element ) );
    }
}
