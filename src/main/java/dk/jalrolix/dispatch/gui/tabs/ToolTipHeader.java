package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.language.HelpConstants;

import java.awt.event.MouseEvent;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * Table header that shows column help text as tooltips.
 */
class ToolTipHeader
    extends JTableHeader
{
    private ResourceTableModel<?> resourcetablemodel;
    private Supplier<Boolean> showColumnHelp;

    public ToolTipHeader(TableColumnModel columnModel,
            ResourceTableModel<?> model,
            Supplier<Boolean> showColumnHelp)
    {

        super(columnModel);
        this.resourcetablemodel = model;
        this.showColumnHelp = showColumnHelp;
    }

    /**
     * Returns the help text of the column under the mouse as HTML, broken into lines,
     * or null if column help is disabled or no help text exists.
     */
    @Override
    public String getToolTipText(MouseEvent e)
    {
        if (showColumnHelp.get())
        {
            // col is -1 when the point lies past the last column.
            int col = columnAtPoint(e.getPoint());
            String setid = resourcetablemodel.getColumnAttributeSetID(col);
            String id = resourcetablemodel.getColumnAttributeID(col);
            return Optional.ofNullable(HelpConstants.getHelpText(setid, id))
                    .map(t -> t.replaceAll("(.{75}\\S*)", "$1<br/>"))
                    .map(t -> "<html>" + t + "</html>").orElse(null);
        }
        return null;
    }
}
