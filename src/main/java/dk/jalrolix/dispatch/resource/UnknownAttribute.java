/*
 * Placeholder attribute for an unrecognised attribute id: its value is the text "UNKNOWN <id>",
 * e.g. "UNKNOWN <color>" for id "color", and isIdUsedAsText returns true.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;

public class UnknownAttribute<R extends AbstractResource> extends AbstractResourceAttribute<R> {
    private String attributeId;

    public UnknownAttribute(String attributeId) {
        super(attributeId);
        this.attributeId = attributeId;
    }

    @Override
    public String getAttribute(AbstractResource c) {
        return "UNKNOWN <" + this.attributeId + ">";
    }

    @Override
    public boolean isIdUsedAsText() {
        return true;
    }
}
