/*
 * Reads settings from an XML file under the store data directory and supplies them as one
 * ContentValues row. fetchData runs synchronously. The file bytes are passed through
 * FileProtector.decryptFile into memory and parsed with a DOM parser. Recognised child elements of
 * the root are then mapped to fixed keys. The result replaces the DataBunch contents, and the
 * provider is notified before fetchData returns.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.suppliers;

import android.content.ContentValues;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption.FileProtector;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import timber.log.Timber;

public class XMLFileDataSupplier implements DataSupplier {

    private DataProvider _provider;
    private boolean _stillFetchingData;
    private DataBunch _fileData;
    private String _xmlFileName;


    public XMLFileDataSupplier(DataProvider provider, String storagePath) {

        _provider = provider;
        _stillFetchingData = false;
        _fileData = new DataBunch();

        if (storagePath != null) {
            // With a null path the file name stays null; the later read then fails inside the
            // caught block and gives an empty list.
            _xmlFileName = FileSystemLocations.getStoreDataDirPath() + "/" + storagePath;
        }

    }



    /**
     * The contents of the file are data members of a single unified object.
     *
     * @param requestURI
     * @param extraParameters
     */
    public void fetchData(String requestURI, String extraParameters) {


        // The flag is true only for the length of this call, so isFetchingData() reads true inside
        // the provider callback and false afterwards.
        _stillFetchingData = true;

        ArrayList<ContentValues> dataFromFile = readDataFromFile();
        // Replaces any earlier contents, so a failed read leaves an empty list here instead of the
        // old data.
        _fileData.setDataForInsertion(dataFromFile);
        _provider.dataAvailableFromSupplier(this);
        _stillFetchingData = false;


    }



    private ArrayList<ContentValues> readDataFromFile() {

        DocumentBuilderFactory factory = null;
        DocumentBuilder builder = null;
        Document dom = null;
        Element root = null;
        NodeList items = null;
        // Holds at most one row, because the settings object is added only after the whole
        // document has been walked.
        ArrayList<ContentValues> securitySettings = new ArrayList<ContentValues>();

        try
        {
            factory = DocumentBuilderFactory.newInstance();
            // reject DOCTYPE declarations so no external entities get resolved
            try
            {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }
            catch (ParserConfigurationException e)
            {
                // Reached when the parser lacks the feature; entity references are then left
                // unexpanded instead.
                factory.setExpandEntityReferences(false);
            }
            builder = factory.newDocumentBuilder();

            InputStream inputStream = new FileInputStream(_xmlFileName);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try
            {
                // The output goes to memory, so the file stream is closed before parsing, even
                // when this call throws.
                FileProtector.decryptFile(inputStream, outputStream);
            }
            finally
            {
                inputStream.close();
            }
            InputStream inputStream1 = new ByteArrayInputStream(outputStream.toByteArray());
            dom = builder.parse(inputStream1);
            root = dom.getDocumentElement();
            items = root.getChildNodes();
            String name;

            NamedNodeMap attributes;
            ContentValues settings = new ContentValues();

            for (int itemIndex = 0; itemIndex < items.getLength(); itemIndex++) {
                Node item = items.item(itemIndex);

                if (item.getNodeType() == Node.ELEMENT_NODE)
                {
                    name = item.getLocalName();
                    if (name == null)
                    {
                        // getLocalName() is null for nodes parsed without namespace support, which
                        // is the factory default, so the node name is used.
                        name = item.getNodeName();
                    }
                    if (name != null)
                    {
                        if (name.equalsIgnoreCase("pin"))
                        {
                            attributes = item.getAttributes();
                            // getNamedItem returns null for an absent attribute, so a missing
                            // attribute throws here; the catch below then returns an empty list.
                            String secretCode = attributes.getNamedItem("secret").getNodeValue();
                            String askonstartup = attributes.getNamedItem("askonstartup").getNodeValue();
                            settings.put("pin", secretCode);
                            settings.put("askonstartup", askonstartup);
                        }
                        else if (name.equalsIgnoreCase("lock"))
                        {
                            attributes = item.getAttributes();
                            // For example, <lock auto="1" timeout="300"/> stores autolock=1 and
                            // autolocktimeout=300.
                            String autoLock = attributes.getNamedItem("auto").getNodeValue();
                            String lockTimeout = attributes.getNamedItem("timeout").getNodeValue();
                            settings.put("autolock", autoLock);
                            settings.put("autolocktimeout", lockTimeout);
                        }
                        else if (name.equalsIgnoreCase("soundnotifications"))
                        {
                            attributes = item.getAttributes();
                            String enableBadgeSoundNotification = attributes.getNamedItem("badges").getNodeValue();
                            settings.put("badgessoundnotifications", enableBadgeSoundNotification);
                        }
                    }
                }
            }
            // If no element matched, the row added is empty, so callers get one empty row rather
            // than an empty list.
            securitySettings.add(settings);
            inputStream1.close();
        }
        catch(Exception e)
        {
            // Any failure, from a missing file to a malformed document, is only logged, and the
            // method still returns the list.
            Timber.d("xml file error:"+e.getMessage());
        }

        return securitySettings;

    }






    public DataBunch getData() {

        return _fileData;

    }


    public boolean shouldStoreData() {

        return false;

    }


    public String getTransactionIdRetrievalKey() {

        return null;

    }

    /**
     * The key is neither stored nor used; getTransactionIdRetrievalKey always returns null.
     */
    public void setTransactionIdRetrievalKey(String transactionIdKey) {

    }


    public String getExtraParameters() {

        return null;

    }


    public boolean hasExtraParameters() {

        return false;

    }

    public boolean isFetchingData() {

        return _stillFetchingData;

    }



}
