/*
 * Supplies and saves documents for an integrate properties editor. Take a file whose path belongs
 * to the instance named local while the embedded runtime is not STARTED. Its text is loaded
 * through EmbeddedIntegrate.getProperties and saved through saveProperties instead of through the
 * workspace file. Every other input uses the file handling inherited from FileDocumentProvider.
 * The EmbeddedIntegrate service is fetched from the bundle on first use and cached in a field.
 */
package io.toro.coder.integrate.ui.instance;

import com.google.common.base.Objects;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.embedded.EmbeddedIntegrate;
import io.toro.coder.xtend.common.annotations.Lazy;
import io.toro.coder.xtend.common.extensions.Try;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.editors.text.FileDocumentProvider;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.xtext.xbase.lib.Functions;

public class IntegratePropertiesDocumentProvider
  extends FileDocumentProvider
{
  /**
   * Filled by getEmbeddedIntegrate on first use; read it through that getter so the lookup
   * happens.
   */
  @Lazy
  private EmbeddedIntegrate embeddedIntegrate;
  
  @Override
  protected boolean setDocumentContent(final IDocument document, final IEditorInput editorInput, final String encoding)
    throws CoreException
  {
    boolean _xifexpression = false;
    // Only file inputs can be checked for an instance name; any other input falls through to the
    // superclass.
    if ((editorInput instanceof FileEditorInput))
    {
      IFile _file = ((FileEditorInput)editorInput).getFile();
      final IFile file = _file;
      IPath _fullPath = file.getFullPath();
      String _instanceName = CoderResourceUtil.getInstanceName(_fullPath);
      // Objects.equal is null-safe, so a path without an instance name just takes the file route.
      boolean _equals = Objects.equal(_instanceName, "local");
      if (_equals)  {
        EmbeddedIntegrate _embeddedIntegrate = this.getEmbeddedIntegrate();
        EmbeddedIntegrate.Status _status = _embeddedIntegrate.getStatus();
        // While the runtime is STARTED, the workspace file is read as usual.
        boolean _notEquals = (!Objects.equal(_status, EmbeddedIntegrate.Status.STARTED));
        if (_notEquals)
        {
          // the local instance is not running, so its properties are read through the embedded integrate
          final Functions.Function1<ByteArrayOutputStream, String> _function = (ByteArrayOutputStream stream) -> {
            EmbeddedIntegrate _embeddedIntegrate_1 = this.getEmbeddedIntegrate();
            _embeddedIntegrate_1.getProperties(stream);
            return stream.toString();
          };
          // The runtime writes its properties into an in-memory stream, and toString decodes it
          // with the platform default charset.
          String _withCloseable = Try.tryWith(new ByteArrayOutputStream(), _function);
          document.set(_withCloseable);
          // True tells the caller that the document content was set.
          return true;
        }
      }
    }
    boolean _documentContent = super.setDocumentContent(document, editorInput, encoding);
    _xifexpression = _documentContent;
    return _xifexpression;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected void doSaveDocument(final IProgressMonitor monitor, final Object element, final IDocument document, final boolean overwrite)
    throws CoreException
  {
    if ((element instanceof FileEditorInput)) {
      IFile _file = ((FileEditorInput)element).getFile();
      final IFile file = _file;
      IPath _fullPath = file.getFullPath();
      String _instanceName = CoderResourceUtil.getInstanceName(_fullPath);
      boolean _equals = Objects.equal(_instanceName, "local");
      if (_equals)  {
        EmbeddedIntegrate _embeddedIntegrate = this.getEmbeddedIntegrate();
        EmbeddedIntegrate.Status _status = _embeddedIntegrate.getStatus();
        boolean _notEquals = (!Objects.equal(_status, EmbeddedIntegrate.Status.STARTED));
        if (_notEquals)
        {
          EmbeddedIntegrate _embeddedIntegrate_1 = this.getEmbeddedIntegrate();
          // The text is encoded with the platform default charset, matching how it was decoded on
          // load.
          _embeddedIntegrate_1.saveProperties(new ByteArrayInputStream(document.get().getBytes()));
          // Returning here skips the superclass, so the workspace file is not written on this
          // route.
          return;
        }
      }
    }
    super.doSaveDocument(monitor, element, document, overwrite);
  }

  // CHECKSTYLE:ON
  
  @Override
  public boolean isDeleted(final Object element)
  {
    return false;
  }
  
  /**
   * Reports every input as writable; isModifiable below likewise always returns true.
   */
  @Override
  public boolean isReadOnly(final Object element)
  {
    return false;
  }
  
  @Override
  public boolean isModifiable(final Object element)
  {
    return true;
  }
  
  @Override
  public boolean isSynchronized(final Object element)
  {
    return super.isSynchronized(element);
  }
  
  @Override
  public boolean isStateValidated(final Object element)
  {
    return super.isStateValidated(element);
  }
  
  // CHECKSTYLE:OFF
  private EmbeddedIntegrate initEmbeddedIntegrate()
  {
    EmbeddedIntegrate _xblockexpression = null;
    {
      EmbeddedIntegrate _bundleService = CoderServiceUtil.<EmbeddedIntegrate>getBundleService(EmbeddedIntegrate.class);
      final EmbeddedIntegrate embeddedIntegrate = _bundleService;
      _xblockexpression = (embeddedIntegrate);
    }
    return _xblockexpression;
  }
  
  public EmbeddedIntegrate getEmbeddedIntegrate()
  {
    // Looked up on first call; if the bundle service returns null, the lookup is repeated on the
    // next call.
    if (embeddedIntegrate == null)
    {
        embeddedIntegrate = initEmbeddedIntegrate();
    }
    return embeddedIntegrate;
  }
  // CHECKSTYLE:ON
}
