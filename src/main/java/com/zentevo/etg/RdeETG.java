/*
 * Extends the Rde editor with address checking, edit-panel rules and server paths for this target.
 * Both constructors turn the Language parameter into a locale code and load the i18n bundle, and
 * the applet constructor also reads Target and FTP_ROOT. When an address is entered, checkAddress
 * asks RdeUtil whether it is valid and, outside animate mode, refills the type and format combos
 * from it. setEditValue decides, per column and per mode, which edit fields and buttons are
 * enabled and what they show, and getEditValue reads those fields back.
 */
package com.zentevo.etg;

import com.zentevo.rdelite.Rde;

import java.applet.Applet;
import java.util.Locale;
import java.util.ResourceBundle;

import thinlet.ext.FrameLauncher;

public class RdeETG extends Rde {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Column indexes of the view table; RdeModbusAdapter also uses ADDRESS, TYPE and FORMAT to
	 * read rows and STATUS to write the OK/NOK state, so changing a number here moves what both
	 * classes touch.
	 */
	public static final int NAME_COLUMN = 0;
    public static final int ADDRESS_COLUMN = 1;
    public static final int TYPE_COLUMN = 2;
    public static final int VALUE_COLUMN = 3;
    public static final int FORMAT_COLUMN = 4;
    public static final int READONLY_COLUMN = 5;
    public static final int STATUS_COLUMN = 7;
    
   
    /**
     * Set only when the Target parameter is exactly "NOE" (case-sensitive compareTo), and passed
     * to every RdeUtil built here, so it changes how addresses are checked and typed.
     */
    private boolean ModeNOE = false;
    private String m_ftpRoot;
    private String language;
    
    /**
     * Locale bundle chosen in the constructor and handed to the superclass through
     * setResourceBundle.
     */
    ResourceBundle BUNDLE;

	 // Constructeur
    public RdeETG(Applet app) {
        super(app);
        String value = app.getParameter("Target");
    	if (value != null && value.compareTo("NOE") == 0)
    	{
    		ModeNOE = true;
    	}
    	

		// A missing FTP_ROOT becomes an empty string, so getFtpRoot returns "" rather than null
		// for applet launches.
		m_ftpRoot = app.getParameter("FTP_ROOT");
		if (m_ftpRoot == null) {
			m_ftpRoot = "";
		}
		
		language = app.getParameter("Language");
		// Maps the language name case-insensitively to an ISO code, e.g. "French" or "FRENCH"
		// becomes "fr"; a missing, empty or unknown name falls back to "en".
		if (language == null || language.equalsIgnoreCase("") || language.equalsIgnoreCase("english"))
			language="en";
		else if (language.equalsIgnoreCase("chinese"))
			language="zh";
		else if (language.equalsIgnoreCase("french"))
			language="fr";
		else if (language.equalsIgnoreCase("german"))
			language="de";
		else if (language.equalsIgnoreCase("italian"))
			language="it";
		else if (language.equalsIgnoreCase("spanish"))
			language="es";
		else
			language="en";
		
		// getBundle looks for i18n_<code> and falls back along the usual ResourceBundle chain,
		// throwing MissingResourceException only if no i18n bundle can be found at all.
		BUNDLE = ResourceBundle.getBundle("i18n",new Locale(language,""));
		setResourceBundle(BUNDLE);
    }
    
    /**
     * Standalone constructor used by main; applet comes from the superclass and may be null, in
     * which case the language is English. Target and FTP_ROOT are not read here, so ModeNOE stays
     * false and m_ftpRoot stays null.
     */
    public RdeETG() {
		language = (applet == null) ? null : applet.getParameter("Language");
		if (language == null || language.equalsIgnoreCase("") || language.equalsIgnoreCase("english"))
			language="en";
		else if (language.equalsIgnoreCase("chinese"))
			language="zh";
		else if (language.equalsIgnoreCase("french"))
			language="fr";
		else if (language.equalsIgnoreCase("german"))
			language="de";
		else if (language.equalsIgnoreCase("italian"))
			language="it";
		else if (language.equalsIgnoreCase("spanish"))
			language="es";
		else
			language="en";
		
		BUNDLE = ResourceBundle.getBundle("i18n",new Locale(language,""));
		setResourceBundle(BUNDLE);
    }
    
    // Verifie si l'adresse est valide et change le type en consequence
    @Override
    protected boolean checkValues() {  
    	// Runs before an edit is accepted: a failing address shows its error text, returns focus
    	// to the address field and returns false to block the commit.
    	try {
        	checkAddress(getEditValue(ADDRESS_COLUMN));
    		return true;
    	} catch (Exception e) {
    		message(e.getMessage());
    		requestFocus(getEditNode(ADDRESS_COLUMN));
    	}
    	return false;
    }

    public void validAddress(Object edittext){
    	try {
    		// Field handler: clears any earlier message, then checks the typed text directly
    		// rather than the committed value, leaving focus in the field on error.
    		message("");
    		checkAddress(getString(edittext, "text"));
    	} catch (Exception e) {
    		message(e.getMessage());
    		requestFocus(edittext);
    	}
		
    	
    }
    
    void checkAddress(String address) throws Exception {
    	int ret;
    	// RdeUtil.checkAddress returns 0 for an invalid address; any other result is treated as
    	// valid here.
    	RdeUtil util = new RdeUtil(address, ModeNOE);
    	
    	ret = util.checkAddress();
	
		// The combos are refilled before the validity test, so even an invalid address updates
		// them; in animate mode the fields are left untouched.
		if (!isAnimate()){
			SelectTypeAndFormat(util);
		}
		
	 	if (ret == 0) 
    		throw new Exception("Invalid address");
    }
    
    public void execNewTypeSelected(Object gridwithlock){
    }
   
    
    /**
     * Type choices come from GetTypeFromAddress and format choices from GetFormatFromAddress; each
     * list replaces the combo's current choices.
     */
    void SelectTypeAndFormat(RdeUtil util){
    	String[] typeEtFormat;
    
    	typeEtFormat = util.GetTypeFromAddress();
    	setComboList(getEditNode(TYPE_COLUMN),  typeEtFormat);
    	
    	typeEtFormat = util.GetFormatFromAddress();
    	setComboList(getEditNode(FORMAT_COLUMN),  typeEtFormat);
    }
    
    // maj liste des type et formats
    private void setComboList(Object combo, String[] list) {
    	Object nodeChoice;
        String s;
        
        // Rebuilds the combo from scratch: old choices are removed, one choice is appended per
        // entry in order, and the combo text is set to the selected choice's text, or to "" when
        // nothing is selected, e.g. after an empty list.
        removeAll(combo);
        for(int i=0; i < list.length; i++) 
        {
        	nodeChoice = create("choice");
        	setString(nodeChoice, "text", list[i]);
        	add(combo, nodeChoice, -1);
        }         
        Object selectedChoice = getSelectedItem(combo);
        s = (selectedChoice == null) ? "" : getString(selectedChoice, "text");        
        setString(combo, "text", s);        
    }
    
    // Retourne la valeur d'un composant du panneau d'edition
    @Override
    protected String getEditValue(int column) {
        // Returns "" when the column has no edit node. The read-only column is a checkbox read as
        // "true" or "false"; the address is upper-cased, so "abc" comes back as "ABC"; other
        // columns return their text unchanged.
        Object editComponent = getEditNode(column);
        String value = "";

        if (editComponent != null) {
        	if (column == RdeETG.READONLY_COLUMN)
        	{
        		if (getBoolean(editComponent, "selected")) 
                	value = "true";
                else
                	value = "false";
        	}
        	else
        	{
        		if (column == RdeETG.ADDRESS_COLUMN)
        			value = getString(editComponent, "text").toUpperCase();
        		else
        			value = getString(editComponent, "text");
        	}
        }
        return value;
    }
    
    // Initialisation des composants du panneau d'edition / evenement change
    @Override
    public void setEditValue(Object row, int column, String value) {
        // The current row's model cells drive every decision below; the value argument is only
        // written into columns other than readOnly, type, format and value.
        String type   = getModelCellValue(row, "type");
        String isRO   = getModelCellValue(row, "readOnly");
        String name   = getModelCellValue(row, "name");
        String addr   = getModelCellValue(row, "address");
        String format = getModelCellValue(row, "format");
        boolean edit;
        int addrType = 0;
        
        
		Object editComponent = getEditNode(column);

        if (editComponent != null) 
        {
        	RdeUtil util = new RdeUtil(addr, ModeNOE);
        	String []typeEtFormat;
        	boolean bTypeRet;
        	// edit starts true and each rule below can only turn it off.
        	edit = true;
        	
        	String id = getColumnType(column);
        	
    		// Animate mode: only the value column can be edited, and only when the type is not
    		// read-only and the row's readOnly cell is exactly "false"; OK and Reset follow the
    		// same test.
    		if (isAnimate())
    		{
    			if (!id.equals("value"))
    				edit = false;
    			else // value possible
    			{   				 				
    				if (deviceAdapter.isTypeReadonly(type) || !isRO.equals("false")) // Readonly
    				{
    					edit = false;
    					
    					setBoolean(find(splitEditPanel, "okButton"), "enabled", false);
    					setBoolean(find(splitEditPanel, "resetButton"), "enabled", false);
    				}
    				else
    				{
    					setBoolean(find(splitEditPanel, "okButton"), "enabled", true);
    					setBoolean(find(splitEditPanel, "resetButton"), "enabled", true);
    				}
    			}
    		}
    		else // Edit mode
    		{
    			// Edit mode: a row with a variable name locks every field; otherwise a row with an
    			// address whose type and format fail the edit check is locked, and the readOnly,
    			// value and name fields are always locked.
    			if (editPanel != null)
    			{						
    		        setBoolean(find(splitEditPanel, "okButton"), "enabled", true);
    		        setBoolean(find(splitEditPanel, "resetButton"), "enabled", true);
    			}
    			
    		    if (0 != name.compareTo("")) // a variable name exist, always readonly
 
    			{ 
    				edit = false;
			
    			}
    		    else  // no name exist
    		    {
    		    	if ((addr.length() != 0) && (util.checkTypeAndFormatEdit(type, format)== false)) 
    			    	edit = false;
    		    	else
    		    	{
    		    		// addrType is computed only in this branch and stays 0 otherwise, which
    		    		// keeps the INT/DINT choice below out of reach for named or failing rows.
    		    		addrType = util.checkAddress();
    			    	
    			    	if (id.equals("readOnly")) // toujours false
                    	{
                    		edit = false; 
                    	}
    			    	else if (id.equals("value")) // pas de valeur
    			    	{
    			    		edit = false; 	
    			    	}
                    	else if (id.equals("name")) //le name on agit pas dessus
                    	{ 
                    	
                    		edit = false; 	
                    	}
    		    		
    		    	}    			
    		    }
    		}
    		
    		setBoolean(editComponent, "enabled", edit);
        	
    		boolean supported;
    		
    		if (isAnimate())
        		supported = util.checkTypeAndFormat(type, format);
        	else
        		supported = util.checkTypeAndFormatEdit(type, format);
    		
        	// Runs after the mode rules, so an unsupported non-empty type disables OK and Reset
        	// even where they were just enabled; an empty type leaves them as set.
        	if (supported == false  && type.length() != 0) // type et format unsupported
        	{
        		setBoolean(find(splitEditPanel, "okButton"), "enabled", false);
        		setBoolean(find(splitEditPanel, "resetButton"), "enabled", false); 
        	}
     		
            if (id.equals("readOnly")) 
            {
            	// The checkbox shows the adapter's read-only rule for the type, not the row's
            	// stored readOnly cell.
            	if (deviceAdapter.isTypeReadonly(type)) 
                	setBoolean(editComponent, "selected", true);
                else
                	setBoolean(editComponent, "selected", false);
            }
            else if (id.equals("type")) 
            {
            	// When checkAddress returned 4 and the pair is supported, the combo offers INT and
            	// DINT, with DINT preselected if it is the current type; any other case shows only
            	// the current type.
            	if (addrType == 4 && supported == true) 
            	{
            		typeEtFormat = new String[2];
            		typeEtFormat[0] = "INT";
            		typeEtFormat[1] = "DINT";
                	setComboList(editComponent,  typeEtFormat);
                	
                	if (type.compareTo("DINT") == 0)
                		setInteger(editComponent, "selected", 1);
                	else
                		setInteger(editComponent, "selected", 0);
                }
                else
                {
                	typeEtFormat = new String[1];
                	typeEtFormat[0] = type;
                	setComboList(editComponent,  typeEtFormat);
                	setInteger(editComponent, "selected", 0);
                }
                	
            }
            else if (id.equals("format")) 
            {
            	// The format is shown as a single fixed choice, the row's current format.
            	typeEtFormat = new String[1];
            	typeEtFormat[0] = format;
            	setComboList(editComponent,  typeEtFormat);
            	setInteger(editComponent, "selected", 0);
            }
            else if (id.equals("value")) 
            {
            	// The value field always starts empty, so any value to write must be typed anew.
            	setString(editComponent, "text", "");
            } 
            else 
            setString(editComponent, "text", value);
        }
    }
    
	// Si pas de server web on utilise la racine courante
    @Override
    protected String getHttpRoot(String host)  {
    	// A localhost host is served from the current directory, "./"; any other host name gives
    	// "/wwwroot/". host must not be null, since equals is called on it.
    	if (host.equals("localhost"))
			return "./";
		else
			return "/wwwroot/";
    }
    
    // Si pas de server web on utilise la racine courante
    @Override
    protected String getDefaultRootNamespace(String host)  {  
    	// Same localhost rule as getHttpRoot, with "/rdt/" for remote hosts.
    	if (host.equals("localhost"))
			return "./";
		else
			return "/rdt/";
    
    }
    
    @Override
    protected String getPasswordFile(String host)  {    	
			// Fixed path for every host, localhost included.
			return "/rdt/password.rde";
    }
    
    @Override
    protected String getFtpRoot(){
    	// Value taken from FTP_ROOT by the applet constructor.
    	return m_ftpRoot;
    }
    
   public static void main(String[] args) {        
        // Runs the editor as a desktop application in an 800 by 500 window, through the
        // constructor that takes no applet.
        new FrameLauncher("RDE ETG 1.0", new RdeETG(), 800, 500, "/icons/RdeETG16.jpg");
    }
     
}
