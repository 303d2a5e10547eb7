/*
 * Paints a check-mark or a not-allowed image on a day-route header. The choice depends on how the
 * employee assigned to that route relates to the customer in the current context. Both visibility
 * and painting look the image up again, so the icon follows the current customer context.
 */
package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.image.ImageUtil;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

public class ContactPersonMatchPainter extends AbstractIconPainter<DayRouteHeader> {

    /**
     * Loaded once per class and shared by every instance.
     */
    private static Image checkmark = ImageUtil.readImage ("checkmark.png");
    private static Image notallowed = ImageUtil.readImage ("notallowed.png");

    public ContactPersonMatchPainter (ServiceManager serviceManager) {
        super (serviceManager, ResourceTooltip.Type.Undefined);
    }

    @Override
    public boolean isVisible (DayRouteHeader dayRouteHeader, boolean selected) {
        // No image, and so no icon, when there is no customer context, when the customer or the
        // assigned employee is missing, or when the employee is in neither reference list.
        return getImage(dayRouteHeader) != null;
    }

    @Override
    protected Rectangle myPaintIcon (Graphics2D g2, DayRouteHeader r,
                                     Rectangle size, int iconOffset) {

        // The painting changes the colour and the composite, so both are saved here and restored
        // afterwards.
        Composite old = g2.getComposite ();
        Color color = g2.getColor ();
        Rectangle rectangle = paintContactPersonMatch (g2, r, size, iconOffset);
        g2.setColor (color);
        g2.setComposite (old);
        return  rectangle;
    }

    private Image getImage(DayRouteHeader dayRouteHeader) {
        String context = serviceManager.getCurrentContext (Customer.class);
        Image image = null;
        if (context != null) {
            Customer c = serviceManager.getCustomerService().getResource(context);
            Employee e = dayRouteHeader.getAssignedEmployee();
            if (c != null && e != null) {
                // The contactEmployees list is checked first. An employee listed both there and in
                // avoidEmployees gets the check mark.
                if (new ResourceReferenceUtil("contactEmployees").hasReferences(c, new String[]{e.getId() })) {
                    image = checkmark;
                } else if (new ResourceReferenceUtil("avoidEmployees").hasReferences(c, new String[]{e.getId() })) {
                    image = notallowed;
                }
            }
        }
        return image;
    }

    private Rectangle paintContactPersonMatch(Graphics2D g2,
                                                 DayRouteHeader dayRouteHeader, Rectangle size, int iconOffset) {
        Image image = getImage(dayRouteHeader);


        // The icon is a square whose side is the cell height minus two. It is drawn at x 2
        // regardless of size.x. Example: y 10 and height 20 give an 18-pixel square at y 11.
        int imageW = (int) size.getHeight() - 2;
        int imageH = imageW;

        g2.setColor(Color.WHITE);


        int offset = (int)size.getMaxY() - imageH - 1;
        Rectangle r = new Rectangle(2, offset, imageW, imageH);
        g2.fill(r);

        // The white square is drawn fully opaque first; only the image is blended at 80 percent,
        // so the cell behind never shows through.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .8f));

        g2.drawImage (image, 2, (int)size.getMaxY() - imageH - 1, imageW, imageH, null);
        return r;
    }
}
