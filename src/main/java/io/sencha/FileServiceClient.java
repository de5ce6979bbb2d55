/*
 * Wraps a remote file service: each public method packs its arguments into a positional list and
 * makes a synchronous call on the "FileService" proxy from Io.messaging, so Io's messaging must
 * already be set up. File content travels as a data URI string of the form
 * "data:<type>;base64,<payload>". That string is built by encodeFileServiceContent for create and
 * write, and parsed back by decodeFileServiceContent for read. List and info results are turned
 * into FileObject instances, and failures surface as ServiceException from the proxy or
 * RuntimeException from decoding.
 */
package io.sencha;

import io.sencha.messaging.Envelope;
import io.sencha.messaging.ServiceException;
import io.sencha.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileServiceClient {

    /**
     * Parses the data URI by hand. The first loop scans from index 5, just past "data:", to the
     * first ';' for the content type, and the second continues to the first ',' for the encoding.
     * For example, "data:text/plain;base64,aGk=" yields contentType "text/plain", encodingType
     * "base64" and payload "aGk=". With no ';' at all, contentType stays "" and the payload
     * becomes empty.
     */
    private Object decodeFileServiceContent(String content) {
        String fileData = content;
        if (fileData.startsWith("data:")) {
            String contentType = "";
            String encodingType = "";

            // Get the content type and encoding
            int i;
            for (i = 5; i < fileData.length(); i++) {
                if (fileData.charAt(i) == ';') {
                    contentType = fileData.substring(5, i);
                    // Skips the ';' so the encoding scan starts on the first character after it.
                    i++;
                    break;
                }
            }
            int encodingStart = i;
            for (; i < fileData.length(); i++) {
                if (fileData.charAt(i) == ',') {
                    encodingType = fileData.substring(encodingStart, i);
                    i++;
                    break;
                }
            }
            fileData = fileData.substring(i);

            // An empty content type is treated like binary types and returned as raw decoded
            // bytes.
            if (contentType.equals("") || contentType.startsWith("application") || contentType.startsWith("image") ||
                    contentType.startsWith("audio") || contentType.startsWith("video")) {
                if (encodingType.equals("base64")) {
                    return Base64.decodeBase64(fileData);
                } else {
                    throw new RuntimeException("Unknown encoding type (" + encodingType + ")");
                }
            } else if (contentType.startsWith("text")) {
                if (encodingType.equals("base64")) {
                    byte[] data = Base64.decodeBase64(fileData);
                    // Decode to UTF8 and convert to string
                    try {
                        return new String(data, "UTF8");
                    } catch (UnsupportedEncodingException uee) {
                        throw new RuntimeException(uee.toString());
                    }
                }
            } else {
                throw new RuntimeException("Unknown content type (" + contentType + ")");
            }
        }

        // Reached for input not starting with "data:" and for text content whose encoding is not
        // base64.
        throw new RuntimeException("Unexpected content encoding (" + content + ")");
    }

    /**
     * Always declares base64 after the given content type, e.g. "data:text/plain;base64," followed
     * by the payload. A byte[] is encoded as is and a String as its UTF-8 bytes; any other object,
     * including null, produces only the header with an empty payload.
     */
    private String encodeFileServiceContent(Object content, String contentType) {
        StringBuffer sb = new StringBuffer();

        sb.append("data:");

        sb.append(contentType).append(";");
        sb.append("base64").append(",");

        if (content instanceof byte[]) {
            sb.append(Base64.encodeBase64((byte[])content));
        } else if (content instanceof String) {
            sb.append(Base64.encodeBase64(((String)content).getBytes(Charset.forName("UTF8"))));
        }

        return sb.toString();
    }

    /**
     * The server reads arguments by position: namespace, path, name, folder flag, content,
     * permissions. A null folder throws NullPointerException when unboxed in the check below.
     */
    public void create(String namespace, String path, String name, Boolean folder, String contentType, Object content) throws ServiceException {
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(namespace);
        params.add(path);
        params.add(name);
        params.add(folder);
        if (!folder) {
            params.add(encodeFileServiceContent(content, contentType));
        } else {
            // Folders carry no content, but the slot must still be filled to keep the later
            // positions aligned.
            params.add(null);
        }
        // permissions
        params.add(null);

        Proxy fileService = Io.messaging.getService("FileService");
        fileService.callSynchronous("subscriber", "create", params);
    }

    /**
     * The result's "value" field must be a data URI string; it is returned as byte[] or String
     * depending on its content type.
     */
    public Object read(String namespace, String path, String name) throws ServiceException {
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(namespace);
        params.add(path);
        params.add(name);

        Proxy fileService = Io.messaging.getService("FileService");
        Envelope envelope = fileService.callSynchronous("subscriber", "read", params);

        return decodeFileServiceContent((String)(envelope.getResult().get("value")));
    }

    /**
     * Unlike create there is no folder flag, so content sits in the fourth slot and is always
     * encoded.
     */
    public void write(String namespace, String path, String name, String contentType, Object content) throws ServiceException {
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(namespace);
        params.add(path);
        params.add(name);

        // content
        // The server read returns data like this:
        // data:<content-type>;base64,base64Encoded=
        params.add(encodeFileServiceContent(content, contentType));
        // permissions
        params.add(null);

        Proxy fileService = Io.messaging.getService("FileService");
        fileService.callSynchronous("subscriber", "write", params);
    }
    
    public void remove(String namespace, String path, String name) throws ServiceException {
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(namespace);
        params.add(path);
        params.add(name);

        Proxy fileService = Io.messaging.getService("FileService");
        fileService.callSynchronous("subscriber", "remove", params);
    }
      
    /**
     * The third argument is sent as null. The result's "value" is a list of maps, each holding the
     * file's fields under "data".
     */
    public List<FileObject> list(String namespace, String path) throws ServiceException {
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(namespace);
        params.add(path);
        params.add(null);

        Proxy fileService = Io.messaging.getService("FileService");
        Envelope envelope = fileService.callSynchronous("subscriber", "list", params);
        
        List<Map<String,Object>> listResult = (List<Map<String,Object>>)envelope.getResult().get("value");

        ArrayList<FileObject> fileObjects = new ArrayList<FileObject>();
        // For each entry, instantiate a FileObject based on the data in 
        // the Data member.
        for(Map<String,Object> listElement : listResult) {
            fileObjects.add( new FileObject( (Map<String,Object>)(listElement.get("data")) ) );
        }

        return fileObjects;
    }
    
    /**
     * The target class, target id and actions follow the file's identity and are passed through
     * unchanged.
     */
    public void share(String namespace, String path, String name, String targetClass, String targetId, String actions) throws ServiceException {
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(namespace);
        params.add(path);
        params.add(name);

        params.add(targetClass);
        params.add(targetId);
        params.add(actions);

        Proxy fileService = Io.messaging.getService("FileService");
        fileService.callSynchronous("subscriber", "share", params);
    }
    
    /**
     * Only the name changes; namespace and path identify the existing entry.
     */
    public void rename(String namespace, String path, String name, String newName) throws ServiceException {
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(namespace);
        params.add(path);
        params.add(name);

        params.add(newName);

        Proxy fileService = Io.messaging.getService("FileService");
        fileService.callSynchronous("subscriber", "rename", params);
    }
    
    /**
     * Builds the FileObject from envelope.getValue() directly, whereas read and list pick "value"
     * out of getResult().
     */
    public FileObject getFileInfo(String namespace, String path, String name) throws ServiceException {
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(namespace);
        params.add(path);
        params.add(name);

        Proxy fileService = Io.messaging.getService("FileService");
        Envelope envelope = fileService.callSynchronous("subscriber", "getFileInfo", params);
        
        // This is a map of file data
        return new FileObject( envelope.getValue() );
    }

    /**
     * Represents a file in the file system.
     * <pre>
     * namespace {String}        - namespace the file belongs to
     * path      {String}        - file entry
     * name      {String}        - name of entry
     * dir       {Boolean}       - is directory or not
     * type      {String}        - file type
     * size      {String}        - size of the file
     * owner     {String}        - file owner
     * </pre>
     */
    public class FileObject {

        public String namespace = "";
        public String path      = "";
        public String name      = "";
        public Boolean folder   = false;
        public String type      = "";
        /**
         * Stays -1 when the server reports no size.
         */
        public long size        = -1;
        public String owner     = "";

        /**
         * Copies only the keys present in the map, so any missing field keeps its default.
         * FileObject is an inner class, so each instance needs an enclosing FileServiceClient.
         */
        public FileObject(Map<String,Object> data) {
            if(data.containsKey("namespace")) namespace = (String)data.get("namespace");
            if(data.containsKey("path")) path = (String)data.get("path");
            if(data.containsKey("name")) name = (String)data.get("name");
            // The server's "dir" flag is stored as folder.
            if(data.containsKey("dir")) folder = (Boolean)data.get("dir");
            if(data.containsKey("type")) type = (String)data.get("type");
            // Size arrives as a String and is parsed; a non-numeric string throws
            // NumberFormatException, and a non-String value throws ClassCastException.
            if(data.containsKey("size")) size = Long.parseLong((String)data.get("size"));
            if(data.containsKey("owner")) owner = (String)data.get("owner");
        }
    }

}
