package com.mathworks.timer;

import com.mathworks.beans.editors.ApplyPropertyEditor;
import com.mathworks.beans.editors.EnhancedPropertyEditor;
import com.mathworks.beans.editors.MWPropertyEditorSupport;
import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.types.MLArrayRef;
import com.mathworks.mwt.MWTextField;
import com.mathworks.util.ResLoader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.Border;

/**
 * Property editor for modifying callbacks.  This editor is a
 * custom editor containing a text field and an instructions panel.
 * The callback value can be input to the text field as a string,
 * a cell array or a function handle.
 */
public final class CallbackEditor extends MWPropertyEditorSupport implements 
    Runnable, KeyListener, EnhancedPropertyEditor, ApplyPropertyEditor {

    /**
     * Line break in the instructions text.
     */
    private static String LINESEP = "\r\n";
    private Image icon;
    private MWTextField textfield;
    private JPanel outerPanel;
    private int action;
    private boolean setValue = false;
    
    /**
    * Returns a component that can be used to edit the property.
    * @return Component that provides property values
    */
    public Component getCustomEditor() {
        if (outerPanel == null) {

            outerPanel = new JPanel(new BorderLayout(5,5));
            outerPanel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
            
            JPanel b = new JPanel(new BorderLayout());
            textfield = new MWTextField();
            textfield.addKeyListener(this);
            textfield.requestFocus();
            b.add(new JLabel("Enter the callback value:"), BorderLayout.NORTH);
            b.add(textfield, BorderLayout.CENTER);
            outerPanel.add(createInstructions(), BorderLayout.CENTER);
            outerPanel.add(b, BorderLayout.SOUTH);            

        }           
        // Cleared on every showing, so apply() evaluates only after a key has been typed in this
        // showing.
        setValue = false;
        outerPanel.setPreferredSize(new Dimension(350,240));
        // The type of the current value picks the branch in run(). Cell, function handle and char
        // fill the text field; any other type falls to the default branch, which reads the field
        // and sets the value.
        action = ((MLArrayRef) getValue()).getType();
        // run() is queued rather than called here, so the text field is filled after the panel has
        // been returned.
        Matlab.whenMatlabReady(this);
        return outerPanel;
    }

    /**
    * Create the panel holding the instructions text
    */
    private JPanel createInstructions() {
        JPanel panel = new JPanel(new BorderLayout());
        Border etch = BorderFactory.createEtchedBorder();
        Border title = BorderFactory.createTitledBorder(etch, "Configuring Callbacks");
        Border empty = BorderFactory.createEmptyBorder(0, 4, 4, 4); 
        Border compound = BorderFactory.createCompoundBorder(title, empty); 
        panel.setBorder(compound);
        JTextArea instructionsTextArea = new JTextArea();
        panel.add(instructionsTextArea, BorderLayout.CENTER);
        instructionsTextArea.setBackground(panel.getBackground());
        String instruction = new StringBuffer()
        .append("A callback can be configured to a:")
        .append(LINESEP).append(LINESEP)
        .append("1. string, e.g. plot(1:10) ")
        .append(LINESEP).append("2. cell array, e.g {'myfun', 1, 2}")
        .append(LINESEP).append("3. function handle, e.g @instrcallback ")
        .append(LINESEP).append(LINESEP)
        .append("When the callback is set to a cell array or a function handle, " +
            "the object ")
        .append("that caused the event to occur and an event structure are passed to " +
            "the ")
        .append("evaluated function.").toString();
        instructionsTextArea.setText(instruction);
        instructionsTextArea.setFont(new Font("Dialog", Font.PLAIN, 12));
        instructionsTextArea.setLineWrap(true);
        instructionsTextArea.setWrapStyleWord(true);
        instructionsTextArea.setEditable(false);
        return panel;
    }
    
    /**
    * @see java.beans.PropertyEditor#supportsCustomEditor
    * @return true
    */
    public boolean supportsCustomEditor() {
        return true;
    }
    
    /**
    * Not using inPlace editing.
    */
    public boolean supportsInPlaceEditing(){
        return false;
    }
        
    /**
    * Called when the dialog is "applying" the current edits
    * so that the value is returned to the property.
    */
    public void apply(){
        if (setValue) {
            // evaluate the text field contents in run()
            action = 0;
            Matlab.whenMatlabReady(this);
        }
    }
    
    /**
    * Depending on the action, either fills the text field from the current
    * value or evaluates the string in the text field and sets the value.
    */
    public void run() {
        
        MLArrayRef mlValue = (MLArrayRef) getValue();
        switch (action) {
            case 1: {   // cell
                textfield.setText(convertCell2String(mlValue));
                break;
            }
            case 16: {  // function_handle
                textfield.setText(convertFunctionHandle2String(mlValue));
                break;
            }
            case 4: {   // char
                textfield.setText((String) mlValue.getData());
                break;
            }        
            default: {
                String raw_value = textfield.getText();
                Object value = raw_value;
                // Only text starting with "{" or "@" is evaluated. So "plot(1:10)" stays a string
                // callback, while "{'myfun', 1, 2}" becomes a cell.
                if (raw_value.startsWith("{") || raw_value.startsWith("@")) {
                    // cell array or function handle: evaluate the text
                    try {
                        // If eval throws, value keeps the raw string.
                        value = Matlab.mtFeval("eval", new Object[] { raw_value }, 1);
                    }
                    catch (Exception ePE) {
                    }
                }
                try {
                    // The raw string, or the eval result for text starting with "{" or "@", goes
                    // through system_dependent with 45, and the returned reference becomes the new
                    // value. If that call throws, null is set instead.
                    value = (MLArrayRef) Matlab.mtFeval("system_dependent", 
                        new Object[] { new Integer(45), value }, 1);
                } catch (Exception ePE) {
                    value = null;
                }
                setValue(value);
            }
        }
    }
    
    /**
    * Return true when the cell contents can be converted
    */
    private boolean okToConvertCell2String(MLArrayRef cell){
        // An empty cell passes. Any element that is not double, char or function handle makes the
        // whole cell display through toString().
        for (int i=0; i<cell.getN(); i++){
            MLArrayRef one = cell.cellAt(i);
            int type = one.getType();
            boolean okay = ((type == 6)    // double
            ||             (type == 4)     // char
            ||             (type == 16));  // function_handle
            if (!okay) {
                return false;
            }
        }
        return true;
    }
    /**
    * Take a cell and convert it to a cell array string
    */
    private String convertCell2String(MLArrayRef mlCell){
        if(!okToConvertCell2String(mlCell)){ // invalid cell contents, return array syntax
            return mlCell.toString();
        }
        // A cell holding 'myfun', 1 and 2 becomes "{'myfun',1,2}", and an empty cell becomes "{}".
        String cell = "{";
        for (int i=0; i<mlCell.getN(); i++){
            MLArrayRef one = mlCell.cellAt(i);
            int type = one.getType();
            switch (type){
                case 6: {  // double
                    double[] data =  (double[]) one.getData();
                    // Only the first numeric element is examined and written. An empty array, or a
                    // non-integer such as 2.5, sends the whole cell to toString().
                    if (data.length == 0 || (int)data[0] != data[0]) {
                        return mlCell.toString();
                    }
                    cell +=  double2String(data[0]) + ",";
                    break;
                }
                case 4: {  // string
                    // An apostrophe in the text is doubled, as the host's quoting needs.
                    cell +=  "'" + ((String) one.getData()).replace("'", "''") + "',";
                    break;
                }
                case 16: { // function_handle
                    cell += convertFunctionHandle2String(one) + ",";
                    break;
                }
            }
        }
        // drop the trailing comma
        if (cell.length() > 1) {
            // The length check keeps the opening brace when the cell was empty.
            cell = cell.substring(0, cell.length() - 1);
        }
        cell += "}";
        return cell;
    }

    /**
    * @param mlFuncHandle 
    * @return function handle value string
    */
    private String convertFunctionHandle2String(MLArrayRef mlFuncHandle){
        try{
            String fcn2str = (String) Matlab.mtFeval("func2str", 
                new Object[] { mlFuncHandle}, 1);
            // A func2str result of "myfun" is shown as "@myfun".
            return "@" + fcn2str;
        } catch (Exception e){
            // If func2str throws, the handle is shown through toString().
            return mlFuncHandle.toString();
        }
    }

    /**
    * Convert double to string dropping decimal if possible.
    */
    private String double2String(double value) {
        String str = java.lang.Double.toString(value);
        int index = str.indexOf(".");
        if (index != -1 && str.indexOf("E") == -1) {
            // Called only with integer values, so Double.toString(3.0), which gives "3.0", becomes
            // "3". Exponent forms such as "1.0E7" are kept whole.
            str = str.substring(0, index);
        }
        return str;
    }   

    /**
    * Returns true if there are any more user level attributes attached to the
    * property represented by this property editor.
    */
    public boolean hasAttachedData() {
        // There is no attached data, so getDataKey() returns null and setData() does nothing.
        return false;
    }
    
    /**
    * If hasAttachedData() has returned true, this returns a String key that can be used to 
    * extract the data from the property descriptor's table of user data
    * @return key String key to the user data
    */
    public String getDataKey() {
        return null;
    }
    
    /**
    * @param data user attributes
    * If hasAttachedData() has returned true, this will be called to set the user data
    * for this property editor
    */
    public void setData(Object data) {
    
    }
    
    /**
    * @param frame the frame for this property editor
    */
    public void setFrame(Frame frame) {
    
    }
    
    /**
    * Returns the image to use as the icon for this editor
    * @return Image the image for this editor
    */
    public Image getIcon() {
        if (icon == null) {
            ResLoader loader = new ResLoader(getClass());
            // Loaded on first request and cached, so later calls return the same image.
            icon =  loader.loadImage("resources/CallbackIcon.gif");
        }
        return icon;
    }
    
    
    /**
    * Handle a key typed event from the text field of this property editor
    * @param e KeyEvent
    */
    public void keyTyped(KeyEvent e) {
        // Any typed key, even one that leaves the text unchanged, makes the next apply() evaluate
        // the field.
        setValue = true;
    }
    
    /**
    * Handle a key pressed event from the text field of this property editor
    * @param e KeyEvent
    */
    public void keyPressed(KeyEvent e) {
    }
    
    /**
    * Handle a key released event from the text field of this property editor
    * @param e KeyEvent
    */
    public void keyReleased(KeyEvent e) {
    }
    

}
