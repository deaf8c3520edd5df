package fr.syronex.pantheon.ariane.ui;

import fr.syronex.pantheon.ariane.Ariane;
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

/**
 * A window showing a web page.
 */
public final class HTMLDocumentViewer extends JFrame
    implements HyperlinkListener {

  /**
   * The HTML editor pane, displaying the documentation.
   */
  private final JEditorPane _webEditorPane;
  /**
   * The default page showing a missing documentation for a given operator.
   */
  private static final String ERROR_PAGE = "operator.html";

  /**
   * Constructor showing the documentation.
   * @param title title (command line to be displayed)
   * @param page file:// URI to a web page
   */
  public HTMLDocumentViewer(String title,
                            URI page) {
    super();
    _webEditorPane = new JEditorPane();
    _webEditorPane.addHyperlinkListener(this);
    getContentPane().add(new JScrollPane(_webEditorPane));
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setBounds(200, 25, 800, 600);
    setPage(title, page);
    // Centring on the main frame runs after setBounds, so it replaces the 200,25 origin while the
    // 800x600 size is kept.
    setLocationRelativeTo(Ariane.getFrame());
    setVisible(true);
  }

  /**
   * Find out the toplevel URI to the documentation of an operator.
   * @param url potential file:// URL to a web page
   * @param ref link in the web page
   * @return the matching URI or null
   */
  public static URI getURI(final String url,
                           final String ref) {
    // An empty URL never reaches the lookup chain: it goes straight to the missing-documentation
    // page, or null if that URI cannot be built.
    if(url.isEmpty()) {
      try {
        return ArianeSettings.getDocumentationURI(ERROR_PAGE).toURI();
      } catch(final URISyntaxException e) {
        return null;
      }
    }
    try {
      URI page;
      if(ref == null) {
        page = new URI(url);
      } else {
        // The reference is appended as raw text, so it must already carry its own separator (such
        // as '#') for the combined URI to parse.
        page = new URI(url + ref);
      }
      // Opening and closing the stream proves the page can be read; the URI is returned only when
      // that succeeds, and any failure falls through to the next candidate.
      final InputStream in = page.toURL().openStream();
      in.close();
      return page;
    } catch(IOException | URISyntaxException | IllegalArgumentException e) {
      File file;
      // Second try: resolve the name under the documentation folder of the library path.
      file = new File(ArianeSettings.getLibraryPath() +
                      ArianeSettings.getLibraryDocumentationPath() + File.separator + url);
      try {
        String name = file.getCanonicalPath();
        // The multi-argument URI constructor quotes illegal characters in the path and treats ref
        // as the fragment, unlike the string concatenation tried first.
        URI page = new URI("file", name, ref);
        final InputStream in = page.toURL().openStream();
        in.close();
        return page;
      } catch(IOException | URISyntaxException e2) {
        // Third try: resolve the name directly under the library path.
        file = new File(ArianeSettings.getLibraryPath() + File.separator + url);
        try {
          String name = file.getCanonicalPath();
          URI page = new URI("file", name, ref);
          final InputStream in = page.toURL().openStream();
          in.close();
          return page;
        } catch(IOException | URISyntaxException e3) {
          try {
            // Last resort: no existence check here, so the caller may get a URI that still fails
            // to load; setPage then shows the unknown-page text.
            final URL u = ArianeSettings.getDocumentationURI(url);
            if(u == null) {
              return ArianeSettings.getDocumentationURI(ERROR_PAGE).toURI();
            }
            return new URI(u.toString() + (ref == null ? "" : ref));
          } catch(final URISyntaxException e4) {
            return null;
          }
        }
      }
    }
  }

  /**
   * Set the web page to display.
   * @param title new title
   * @param page web page to display
   */
  private void setPage(final String title,
                       final URI page) {
    setTitle(title);
    if(page == null) {
      _webEditorPane.setContentType("text/html");
      _webEditorPane.setText("<html><body>" +
                             ArianeSettings.getString("HTMLViewer.unknownpage") +
                             title + "</body></html>");
    } else {
      try {
        // The pane stays editable only when loading fails, since the flag is cleared solely after
        // a successful load.
        _webEditorPane.setPage(page.toURL());
        _webEditorPane.setEditable(false);
      } catch(final IOException exec) {
        _webEditorPane.setContentType("text/html");
        _webEditorPane.setText("<html><body>" +
                               ArianeSettings.getString("HTMLViewer.unknownpage") +
                               title + "</body></html>");
      }
    }
  }

  @Override
  public void hyperlinkUpdate(final HyperlinkEvent event) {
    final HyperlinkEvent.EventType eventType = event.getEventType();
    // Only clicks are handled; ENTERED and EXITED hover events are ignored.
    if(eventType == HyperlinkEvent.EventType.ACTIVATED) {
      final URL url = event.getURL();
      try {
        // A null URL, as for a link JEditorPane cannot resolve, makes setPage throw IOException,
        // so it ends in the fallback text.
        _webEditorPane.setPage(url);
      } catch(final IOException exec) {
        _webEditorPane.setContentType("text/html");
        _webEditorPane.setText("<html><body>" +
                               ArianeSettings.getString("HTMLViewer.unknownpage") +
                               url + "</body></html>");
      }
    }
  }
}
