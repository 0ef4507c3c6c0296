/*
 * Downloads a configuration XML file from a user-given URL and stores its values in MapStorage,
 * running off the main thread as an AsyncTask. doInBackground hands the params array to
 * loadConfigFromUrl, which checks the operation name and calls fetchAndStoreConfig. That method
 * posts to the URL, parses the body with parseXml, and reads each "config" element through
 * getChildText and getNodeText. Failures surface as MalformedUrlException, UnreachableUrlException
 * or XmlParseException, which loadConfigFromUrl turns into user messages, so the caller receives
 * "1", a message, or null.
 */
package ag.infopointmobil.settings;

import ag.infopointmobil.errors.MalformedUrlException;
import ag.infopointmobil.errors.UnreachableUrlException;
import ag.infopointmobil.errors.XmlParseException;
import ag.infopointmobil.storage.MapStorage;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Patterns;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlConfigTask extends AsyncTask {

    /**
     * Set from params[0] at the start of each loadConfigFromUrl call and used to open MapStorage.
     */
    private Context context = null;

    // Helper Function
    private String getChildText(Element element, String tag) {
        // Only the first descendant with the tag is read, at any depth below the element; a
        // missing tag makes item(0) null, which getNodeText maps to "".
        return getNodeText(element.getElementsByTagName(tag).item(0));
    }

    private final String getNodeText(final Node node) {

        if (node != null) {
            if (node.hasChildNodes()) {
                Node child = node.getFirstChild();
                while (child != null) {
                    if (child.getNodeType() == Node.TEXT_NODE) {
                        return child.getNodeValue();
                    }
                    child = child.getNextSibling();
                }
            }
        }

        return "";
    }

    /**
     * Returns null on any parser setup, syntax or read failure, which fetchAndStoreConfig turns
     * into XmlParseException.
     */
    private Document parseXml(String xml) {
        Document xmlDocument = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Do not expand entity references from the downloaded document
        dbf.setExpandEntityReferences(false);

        try {
            DocumentBuilder db = dbf.newDocumentBuilder();

            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));

            xmlDocument = db.parse(is);
        } catch (ParserConfigurationException e) {
        } catch (SAXException e) {
        } catch (IOException e) {
        }

        return xmlDocument;
    }

    private void fetchAndStoreConfig(String url, MapStorage storage)
            throws MalformedUrlException, UnreachableUrlException, XmlParseException {
        String xmlContent = null;

        /*
         * Making HTTP request
         */
        // Request parameters and other properties.
        try {
            BasicHttpParams httpParams = new BasicHttpParams();
            // Both the connection and read timeouts are 1500 ms, so a slow server fails quickly
            // and ends as UnreachableUrlException.
            HttpConnectionParams.setConnectionTimeout(httpParams, 1500);
            HttpConnectionParams.setSoTimeout(httpParams, 1500);
            DefaultHttpClient httpclient = new DefaultHttpClient();

            // The URL is checked against Android's WEB_URL pattern before any request object is
            // built.
            if (!Patterns.WEB_URL.matcher(url).matches()) {
                throw new MalformedUrlException();
            }

            // The configuration is requested with a POST that carries no body.
            HttpPost httppost = new HttpPost(url);
            httppost.setParams(httpParams);

            // Execute and get the response.
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();

            // Read the response body
            xmlContent = EntityUtils.toString(entity);
        } catch (UnsupportedEncodingException e) {
            // Every failure of the request or of reading the body leaves xmlContent null, which
            // becomes a single UnreachableUrlException below.
            xmlContent = null;
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            xmlContent = null;
            e.printStackTrace();
        } catch (IOException e) {
            xmlContent = null;
            e.printStackTrace();
        } catch (IllegalArgumentException | IllegalStateException e) {
            // a response without a body, or a URL without scheme or host
            xmlContent = null;
            e.printStackTrace();
        }

        if (xmlContent == null) {
            throw new UnreachableUrlException();
        }

        /*
         * Parse XML Document
         */
        Document xmlDoc = parseXml(xmlContent);

        if (xmlDoc == null) {
            throw new XmlParseException();
        }

        // Get top-level dom element
        NodeList configElements = xmlDoc.getElementsByTagName("config");

        // No Element was found => Content wrong
        if (configElements.getLength() == 0) {
            throw new XmlParseException();
        }

        // Each "config" element is applied in turn, so with several valid ones the last one's
        // values remain. If a later one is invalid, the exception is thrown after the earlier
        // values were already stored.
        for (int i = 0; i < configElements.getLength(); i++) {
            Element configElement = (Element) configElements.item(i);

            // Got a correctly formatted URL (and not some garbage)
            if (getChildText(configElement, "url") != null && !getChildText(configElement, "url").equals("")
                    && Patterns.WEB_URL.matcher(getChildText(configElement, "url")).matches()) {
                storage.putValue("requestURL", getChildText(configElement, "url"));

                // Any text other than "false", including a missing tag which reads as "", stores
                // "true"; for example, <strict>no</strict> turns strict mode on.
                if (getChildText(configElement, "strict") != null && !getChildText(configElement, "strict").equals("false")) {
                    storage.putValue("strict_mode", "true");
                } else {
                    storage.putValue("strict_mode", "false");
                }

                // The same rule applies to messages; "messagesAvailable" is what
                // NotificationActivity reads to decide whether to show its no-connection checkbox.
                if (getChildText(configElement, "messages") != null && !getChildText(configElement, "messages").equals("false")) {
                    storage.putValue("messagesAvailable", "true");
                } else {
                    storage.putValue("messagesAvailable", "false");
                }
            } else {
                throw new XmlParseException();
            }
        }
    }

    protected String loadConfigFromUrl(Object... params) {
        String requestType = null;
        context = (Context) params[0];

        // Only the exact name "getConfigXMLbyURL()" triggers work; any other name skips it, and
        // the method returns null, which the activity ignores.
        if (((String) params[1]).equals("getConfigXMLbyURL()")) {
            try {
                fetchAndStoreConfig((String) params[2], new MapStorage(context));
            } catch (XmlParseException e) {
                return "Die XML-Datei hat nicht das korrekte Format!";
            } catch (UnreachableUrlException e) {
                return "Die URL ist nicht korrekt oder sie antwortet nicht!";
            } catch (MalformedUrlException e) {
                return "Die URL hat nicht das richtige Format!";
            }

            // "1" is the success marker XMLConfigActivity checks for before restarting the app.
            requestType = "1";
        }

        return requestType;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Runs on the background thread; AsyncTask passes the return value to onPostExecute on the
        // main thread, which XMLConfigActivity overrides.
        return loadConfigFromUrl(params);
    }
}
