/*
 * Shows an HTML page in a read-only JEditorPane inside its own window, and follows activated links
 * in the same pane. getURI turns a document name and an optional reference into a URI by trying
 * four locations in turn. Each of the first three probes opens and closes a stream, so a location
 * counts only if it can be read. The constructor passes the result to setPage, which shows a short
 * error text when the URI is null or cannot be loaded.
 */
package fr.syronex.pantheon.swingext;

import fr.syronex.pantheon.ariane.ArianeSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public final class HTMLDocumentViewer 
    extends JFrame
    implements HyperlinkListener {
  
  /**
   * This documentation page is returned when the document name is empty, or when the documentation
   * lookup finds nothing.
   */
  private static final String ERROR_PAGE = "item.html";
  
  private final JEditorPane _webEditorPane;
  
  public HTMLDocumentViewer(JFrame parent, String title, URI page) {
    _webEditorPane = new JEditorPane();
    _webEditorPane.addHyperlinkListener(this);
    super.getContentPane().add(new JScrollPane(_webEditorPane));
    super.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    super.setBounds(200,25,800,600);
    // The page is loaded before the window is placed, and the window is then centred on the
    // parent.
    this.setPage(title,page);
    super.setLocationRelativeTo(parent);
  }
  
  public static URI getURI(String document, String ref) {
    // An empty name skips the probes and resolves straight to the error page.
    if (document.isEmpty()) {
      try {
        return ArianeSettings.getDocumentationURI(ERROR_PAGE).toURI();
      } catch(URISyntaxException e) {
        return null;
      }
    }
    // Lookup order: the name as a full URI, then under the library documentation folder, then
    // under the library root, then through ArianeSettings. Any exception from a step moves on to
    // the next step, and null comes back only if the last step fails to build a URI.
    try {
      return HTMLDocumentViewer.directURI(document,ref);
    } catch(IOException | URISyntaxException | IllegalArgumentException e) {
      try {
        return HTMLDocumentViewer.relativeURIToLibrary(document,ref);
      } catch(IOException | URISyntaxException e2) {
        try {
          return HTMLDocumentViewer.deprecatedURI1(document,ref);
        } catch(IOException | URISyntaxException e3) {
          try {
            return HTMLDocumentViewer.deprecatedURI2(document,ref);
          } catch(URISyntaxException e4) {
            return null;
          }
        }
      }
    }
  }
  
  private static URI deprecatedURI2(String document, String ref) 
      throws URISyntaxException {
    URL address = ArianeSettings.getDocumentationURI(document);
    // A document that the settings cannot find yields the error page, not null.
    if (address == null) {
      return ArianeSettings.getDocumentationURI(ERROR_PAGE).toURI();
    } else {
      URI page = ArianeSettings.getDocumentationURI(document).toURI();
      // Here ref is appended as raw text, as in directURI.
      return new URI(page.toString() + (ref == null ? "" : ref));
    }
  }

  private static URI deprecatedURI1(String document, String ref) 
      throws IOException, URISyntaxException {
    File file = new File(ArianeSettings.getLibraryPath()
                         + File.separator
                         + document);
    String address = file.getCanonicalPath();
    // The three-argument constructor takes ref as the fragment, quoting characters where needed.
    URI page = new URI("file",address,ref);
    // Opening the stream makes an unreadable file throw here, so getURI moves on to the next
    // location.
    InputStream stream = page.toURL().openStream();
    stream.close();
    return page;
  }

  private static URI relativeURIToLibrary(String document, String ref) 
      throws IOException, URISyntaxException {
    File file = new File(ArianeSettings.getLibraryPath() 
                         + ArianeSettings.getLibraryDocumentationPath() 
                         + File.separator
                         + document);
    String address = file.getCanonicalPath();
    URI page = new URI("file",address,ref);
    InputStream stream = page.toURL().openStream();
    stream.close();
    return page;
  }

  private static URI directURI(String document, String ref) 
      throws URISyntaxException,
             IOException {
    URI page;
    if (ref == null) {
      // Without a reference the name alone must form a URI.
      page = new URI(document);
    } else {
      page = new URI(document + ref);
    }
    InputStream stream = page.toURL().openStream();
    stream.close();
    return page;
  }

  private void setPage(String title, URI page) {
    this.setTitle(title);
    if (page == null) {
      this.displayErrorPage(title);
    } else {
      try {
        _webEditorPane.setPage(page.toURL());
        // Links in a JEditorPane report ACTIVATED events only while the pane is not editable.
        _webEditorPane.setEditable(false);
      } catch(IOException e) {
        this.displayErrorPage(title);
      }
    }
  }

  public void hyperlinkUpdate(HyperlinkEvent event) {
    HyperlinkEvent.EventType eventtype = event.getEventType();
    // Hover events are ignored; only clicks load a new page.
    if (eventtype == HyperlinkEvent.EventType.ACTIVATED) {
      URL url = event.getURL();
      try {
        _webEditorPane.setPage(url);
      } catch(IOException e) {
        // The failed URL is shown after the message, in place of a title.
        this.displayErrorPage(url.toString());
      }
    }
  }

  private void displayErrorPage(String title) {
    // The content type is set first, so setText parses the text as HTML.
    _webEditorPane.setContentType("text/html");
    _webEditorPane.setText("<html><body>"
                           + ArianeSettings.getString("HTMLViewer.unknownpage")
                           + title
                           + "</body></html>");
  }

}
