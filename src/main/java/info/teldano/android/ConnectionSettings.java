/*
 * Plain holder of connection settings with accessors for server, resource and status; status
 * starts null and the four flags start false.
 */
package info.teldano.android;

public class ConnectionSettings {
    private String server;
    private String resource;
    private String status = null;
    private boolean autoConnect = false;
    private boolean useSsl = false;
    private boolean syncContacts = false;
    private boolean notifications = false;

    public String getStatus() {
        return status;
    }

    public void setStatus(String val) {
        status = val;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String val) {
        server = val;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String val) {
        resource = val;
    }
}
