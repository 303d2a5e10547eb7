/*
 * Base class for GUI actions on resources of type R, sharing one ServiceManager for feature checks
 * and version modifiers. Subclasses must implement the single-resource performAction and may
 * narrow isEligible. The list overload of performAction quietly skips each ineligible resource and
 * runs the single-resource version on the rest. A list counts as eligible only when a subclass has
 * allowed multi-resource use and every member is eligible.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;

public abstract class AbstractAction<R extends AbstractResource> {

    protected ServiceManager sm;
    private String id;
    /**
     * Defaults to false, so isEligible on a list fails until a subclass calls
     * setMultiResourceActionAllowed(true).
     */
    private boolean multiResourceActionAllowed;


    public AbstractAction(String id, ServiceManager sm) {
        this.id = id;
        this.sm = sm;
    }


    protected void setMultiResourceActionAllowed(boolean allowed) {
        this.multiResourceActionAllowed = allowed;
    }

    public String getId() {
        return id;
    }

    public List<String> getFeatures() {
        return new LinkedList<>();
    }

    public boolean isEnabled() {
        List<String> features = getFeatures();
        // With no features the action is enabled; otherwise one enabled feature is enough.
        return features.isEmpty() || features.stream().anyMatch(sm::isFeatureEnabled);
    }

    public abstract void performAction(R resource, JComponent component, LocalDate day);

    public void performAction(List<R> resource, JComponent component, LocalDate day) {
        resource.stream().filter(r -> isEligible(r, day)).forEach(r -> performAction(r, component, day));

    }

    public boolean isEligible(R r, LocalDate day) {
        return true;
    }

    public boolean isEligible(List<R> resources, LocalDate day) {
        // An empty list passes allMatch, so it is eligible whenever the flag is set.
        return multiResourceActionAllowed && resources.stream().allMatch(r -> isEligible(r, day));
    }

    protected VersionModifier getNullVersionModifier() {
        return sm.getVersionModifier(Version.getNullVersion());
    }

    protected VersionModifier getVersionModifier(AbstractResource r) {
        Version version = r.getVersion();
        return sm.getVersionModifier(version);
    }

    public String getTitle(R r) {
        return getClass().getSimpleName();
    }
}
