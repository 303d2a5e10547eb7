/*
 * Maps short names to MIME type strings, and looks a MIME string back up to its constant.
 */
package dk.au.perpos.core.webservice;

public enum ContentType {
    plain("text/plain"),
    json("application/json"),
    html("text/html"),
    xml("text/xml"),
    kml("application/vnd.google-earth.kml+xml"),
    png("image/png"),
    gif("image/gif"),
    form("application/x-www-form-urlencoded"),
    javascript("application/javascript");
    public String contenttype;
    ContentType(String mimetype) {
        contenttype = mimetype;
    }

    /**
     * The match is exact and case-sensitive on the whole string, so "application/json;
     * charset=UTF-8" falls back to plain, as do null and unknown types.
     */
    public static ContentType getMimetype(String type) {
        if (type == null) {
            return plain;
        }
        for (ContentType t : ContentType.values()) {
            if (t.contenttype.equals(type)) {
                return t;
            }
        }
        return plain;
    }
}
