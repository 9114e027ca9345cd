package vallador.oxfstudio.eclipse.monitor.log4j.view;

import java.util.Map;
import java.util.regex.PatternSyntaxException;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * One row per column: the column's header, a choice of the filters it offers and the value a
 * numeric or pattern filter tests against. On OK each chosen filter is configured with its value.
 */
class FilterDialog extends Dialog {
    
    private final Map activeFilters;
    private final Map offeredFilters;
    private final Combo[] combos;
    private final Text[] values;
    private final LogEventFilter[] chosen;
    
    /**
     * Both maps are keyed by column ordinal: the active filter and the array of offered filters.
     */
    FilterDialog(Shell sh, Map active, Map offered) {
        super(sh);
        activeFilters = active;
        offeredFilters = offered;
        int count = EventColumn.getColumnCount();
        combos = new Combo[count];
        values = new Text[count];
        chosen = new LogEventFilter[count];
    }
    
    protected void configureShell(Shell sh) {
        super.configureShell(sh);
        sh.setText(OXFAppPlugin.getResourceString("FilterDlg.title"));
    }
    
    protected Control createDialogArea(Composite parent) {
        Composite cmp = (Composite) super.createDialogArea(parent);
        GridLayout gl = (GridLayout) cmp.getLayout();
        gl.numColumns = 3;
        
        for (int i=0; i<combos.length; i++) {
            final EventColumn ec = EventColumn.getColumn(i);
            final LogEventFilter[] flts = (LogEventFilter[]) offeredFilters.get(ec.ordinal);
            LogEventFilter active = (LogEventFilter) activeFilters.get(ec.ordinal);
            
            Label lbl = new Label(cmp, SWT.NONE);
            lbl.setText(ec.header);
            
            final Combo cmb = new Combo(cmp, SWT.DROP_DOWN | SWT.READ_ONLY);
            int sel = 0;
            for (int j=0; j<flts.length; j++) {
                cmb.add(flts[j].getName());
                if (flts[j] == active)
                    sel = j;
            }
            cmb.select(sel);
            combos[i] = cmb;
            
            final Text txt = new Text(cmp, SWT.BORDER);
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.widthHint = convertWidthInCharsToPixels(30);
            txt.setLayoutData(gd);
            values[i] = txt;
            showFilter(flts[sel], txt);
            
            // Another choice shows that filter's own value.
            cmb.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    showFilter(flts[cmb.getSelectionIndex()], txt);
                }
            });
        }
        
        return cmp;
    }
    
    private static void showFilter(LogEventFilter lef, Text txt) {
        boolean hasValue = lef.isLong() || lef.isRegEx();
        txt.setEnabled(hasValue);
        txt.setText(hasValue ? lef.getCfg() : "");
    }
    
    /**
     * A value that is not a number, or not a pattern, keeps the dialog open with an error.
     */
    protected void okPressed() {
        for (int i=0; i<combos.length; i++) {
            EventColumn ec = EventColumn.getColumn(i);
            LogEventFilter[] flts = (LogEventFilter[]) offeredFilters.get(ec.ordinal);
            LogEventFilter lef = flts[combos[i].getSelectionIndex()];
            
            try {
                if (lef.isLong() || lef.isRegEx())
                    lef.config(values[i].getText());
            } catch (NumberFormatException e) {
                showError(ec, e);
                return;
            } catch (PatternSyntaxException e) {
                showError(ec, e);
                return;
            }
            
            chosen[i] = lef;
        }
        
        super.okPressed();
    }
    
    private void showError(EventColumn ec, Exception e) {
        String title = OXFAppPlugin.getResourceString("FilterDlg.title");
        MessageDialog.openError(getShell(), title, ec.header + ": " + e.getMessage());
    }
    
    /**
     * The filter chosen for the column when the dialog was closed with OK.
     */
    LogEventFilter getFilter(EventColumn ec) {
        return chosen[ec.ordinal.intValue()];
    }
}
