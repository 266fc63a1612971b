/*
 * Polls Modbus TCP values for the rows of the editor table and writes single values back. start
 * connects, groups the rows' addresses by Modbus type into runs of consecutive addresses, and
 * starts one ModbusPoller per run on a shared PollerTimer. Pollers report through propertyChange,
 * which stores each value or error marker in displayBuffer under a key built from unit id, type
 * and address. A background thread started by start copies matching buffer entries into the view's
 * value and status cells, refreshes timing stats and clears the buffer each cycle, until stop ends
 * it, stops the pollers and closes the connection.
 */
package com.zentevo.etg;

import com.zentevo.rdelite.DeviceAdapter;
import com.zentevo.rdelite.ITableModel;
import com.zentevo.rdelite.IView;
import com.zentevo.rdelite.SortInteger;
import com.belsaria.modbus.ModbusSingle;
import com.belsaria.modbus.ModbusSingleTCP;
import com.belsaria.modbus.poller.ModbusPoller;
import com.belsaria.modbus.poller.ModbusPollerEvent;
import com.belsaria.modbus.poller.PollerTimer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Hashtable;

public class RdeModbusAdapter implements PropertyChangeListener, DeviceAdapter {
	
	/**
	 * state starts at 0, which is neither READY nor RUN, so the first init call always builds the
	 * connection objects.
	 */
	final static int READY = 1;
	final static int RUN = 2;
		
	ITableModel tableModel;
	IView view;
	PollerTimer timerFast;
	ModbusSingle m_connection;
	/**
	 * Maps keys of the form indexHost + type + address, e.g. "0register10", to the poller reading
	 * that address; write uses it to find the poller, and clearModbus stops every entry.
	 */
	Hashtable listModbus; // liste des pollers
	/**
	 * Lets the anonymous display thread reach this adapter, since this inside it refers to the
	 * Runnable.
	 */
	RdeModbusAdapter myself;
	/**
	 * Column index where values are written in the view, read from the model in bindModelToModbus.
	 */
	int valueIndice = 0;
	boolean displayValues = false;
	/**
	 * Latest polled values, keyed like the display loop's ts_key; filled by propertyChange and
	 * emptied after each display cycle.
	 */
	Hashtable displayBuffer;
	
	
	/**
	 * Parallel to typesImplementationList: the same index maps an RdeUtil Modbus type name to the
	 * read kind passed to ModbusPoller.init, e.g. "coil" at index 1 gives "READ_COILS".
	 */
	static final String[] typesList = {
		
		"register",
		"coil",
		"discrete input",
		"input register",
		"int32",
		"int32swap",
	}; 
	
	static final String[] typesImplementationList = {
		
		"READ_REGISTERS",
		"READ_COILS",
		"READ_DISCRETE_INPUTS",
		"READ_INPUT_REGISTERS",
		"READ_INT32",
		"READ_INT32_SWAP",
	};
	
	/**
	 * Number of display cycles left before the status message is cleared; the error paths set it
	 * to 10.
	 */
	int displayErrorRemaining = 0;
	int nbOfRequests = 0;
	int state = 0; 
	
	
	// DATA
    static final String DT_INT = "INT";
    static final String DT_DINT = "DINT";
    static final String DT_BOOL = "BOOL";
    static final String FT_DEC = "DECIMAL";
    static final String FT_BOOL = "BOOLEAN";
    
	/**
	 * Shared RdeUtil re-pointed with init before each address lookup.
	 */
	private RdeUtil Util;
	
	public RdeModbusAdapter() {
		myself = this;
		Util = new RdeUtil("");
	}

	@Override
	public void setModel(ITableModel model) {
		this.tableModel = model;
		
	}

	@Override
	public void setView(IView view) {
		this.view = view;		
	}

	@Override
	public void init() throws Exception{
		// Returns early if already READY; after a stop the state is READY, so the same connection
		// and timer are reused on restart.
		if (isReady()) return;

		m_connection = ModbusSingleTCP.getInstance();
		timerFast = new PollerTimer();
		
		listModbus = new Hashtable();
		displayBuffer = new Hashtable();
		
		state = READY;
	}

	@Override
	public void start() throws Exception{
		init();
		
    	// Connects before binding, since each poller takes its Modbus master from m_connection.
    	m_connection.connect(tableModel.getTcpAddress());
    	
		 
		timerFast.setTimerInterval(tableModel.getRate());
		
		// creation des poller modbus et binding au modele
		try {
			// On binding failure the pollers made so far are stopped, the connection is closed and
			// the request count reset before rethrowing, leaving state unchanged.
			bindModelToModbus();
		} catch (Exception e) {
			unbindModelFromModbus();
			m_connection.close();
			nbOfRequests = 0;
			throw e;
		}
    	
		displayValues = true;
		
		timerFast.start(); 
		
		new Thread(new Runnable() {

			public void run() {
				String value;
				
				// The loop exits after its current sleep once stop clears displayValues.
				while(displayValues){

					// Sleeps for the poll rate capped at 1000 ms, e.g. 250 ms at rate 250 but 1000
					// ms at rate 5000, then applies any rate change to the timer.
					try {
						// delay de rafraichissement de l'UI
						if (tableModel.getRate() > 1000)
							Thread.sleep(1000);
						else
							Thread.sleep(tableModel.getRate());

						// Vérification que le delta d'interval a pas changé
						if (timerFast.getTimerInterval() != tableModel.getRate())
							timerFast.setTimerInterval(tableModel.getRate());
						
						myself.view.displayStats(
								Integer.toString(timerFast.getPerfCounterCurrentTime()) + "ms",
								Integer.toString(timerFast.getPerfCounterMinTime()) + "ms",
								Integer.toString(timerFast.getPerfCounterMaxTime())+ "ms");
					
						// Counts down one per cycle and clears the message on reaching zero, so an
						// error stays shown for about 10 cycles.
						if (displayErrorRemaining > 0)
						{
							if (--displayErrorRemaining == 0)
								myself.view.message("");
						}
						
						// reporte les valeurs dans les cellules correspondantes
						synchronized(displayBuffer)
						{
							for (int row=0; row < tableModel.getRowCount();row++)
			    			{
								int Index;
								String homeAddress;
								String type;
								String format;
								// Keys are "0" + read kind + address, e.g. "0READ_REGISTERS10"; a
								// value shows only if propertyChange built the same key from the
								// event's unit id and type.
								String ts_type_modbus = "0";
								String ts_key;
								String ts_type;
								
								homeAddress = myself.view.getViewCellValue(row, RdeETG.ADDRESS_COLUMN);
								type = myself.view.getViewCellValue(row, RdeETG.TYPE_COLUMN);
								format = myself.view.getViewCellValue(row, RdeETG.FORMAT_COLUMN);
			    			
								Util.init(homeAddress);
								ts_type = Util.getTypeMBClient(type, format);
								try
								{	
									Index = getIndex(ts_type);
									ts_key = ts_type_modbus+typesImplementationList[Index];
								}
								catch(Exception e)
								{
									// Rows whose type has no Modbus mapping are skipped.
									continue;
								}

								ts_key = ts_key + Util.getAddressMBClient();
								
			    				value = (String) displayBuffer.get(ts_key);
			    				if (value != null)
			    				{			
			    					myself.view.setViewCellValue(row, valueIndice, value);
			    					// The "?????" marker from propertyChange sets status NOK and
			    					// any real value sets OK; rows with no buffered value this
			    					// cycle keep their old cells.
			    					if (value.compareTo("?????") != 0)
			    						myself.view.setViewCellValue(row, RdeETG.STATUS_COLUMN,"OK");
			    					else 
			    						myself.view.setViewCellValue(row, RdeETG.STATUS_COLUMN,"NOK");
			    				}
			    			}

							// Cleared each cycle, so every cycle shows only values that arrived
							// since the previous one.
							displayBuffer.clear();
						}
						
						
			 		 }catch (InterruptedException ie){
			 		 }catch (Exception e) {		
			 			// Any other failure shows its message for 10 cycles and the loop goes on.
			 			displayErrorRemaining = 10;
			    		 view.message(e.getMessage());
			    	 }
				}
				

			}
			
		}).start();
		
		view.message("Started, number of requests = " + nbOfRequests);
		state = RUN;
		
	}

	@Override
	public void stop() {
		// Only a running adapter is stopped; a READY or uninitialised one is left as it is.
		if (!isStarted()) return;
		
		displayValues = false;
		
		timerFast.stop();
		unbindModelFromModbus();
		
		displayBuffer.clear();
		listModbus.clear();
		m_connection.close();
		
        view.message("Stopped"); 
        
    	state = READY;
    	nbOfRequests = 0;
	}

	@Override
	public boolean isStarted() {
		if (state == RUN)
			return true;
		else
			return false;
	}

	@Override
	public boolean isReady() {
		if (state == READY)
			return true;
		else
			return false;
	}
	
	@Override
	public void dispose(){
		stop();
	}

	@Override
	public void write(Object row, String valueToset) throws Exception{
		String homeAddress;
    	String type;
    	String format;
    	String host_type_modbus = "0";
    	String host_type;
    	String host_key;
    	String host_address;
    	ModbusPoller tableWrite;

    	// Finds the poller under the same key that addToModbus stored, e.g. "0register10", and
    	// writes through its Modbus master and unit id. The text is parsed and range-checked per
    	// type, and any parse or range failure becomes one message for the user.
    	homeAddress = tableModel.getModelCellValue(row, "address");
    	type = tableModel.getModelCellValue(row, "type");
    	format = tableModel.getModelCellValue(row, "format");
    	
    	Util.init(homeAddress);
    	host_type 		= Util.getTypeMBClient(type, format);
    	host_address 	= Util.getAddressMBClient();

    	// recalcul de la clé de hashtable de la cellule
    	host_key = host_type_modbus+host_type + host_address;
    	tableWrite = (ModbusPoller) listModbus.get(host_key);
    	
   		if (host_type.equals("register")) 
		{
			long value[] = new long[1];

			try 
			{
				// Accepts 0 to 65535; text that is not an int, or a value out of range such as
				// 70000, raises the same message.
				value[0] = Integer.parseInt(valueToset);
				if (value[0] > 0xFFFF) throw new Exception("");
				if (value[0] < 0) throw new Exception("");
			}
			catch(Exception e) 
			{
				throw new Exception("Invalid value to write, only unsigned 16 bits value authorized (0 to 65535)");
			}
			
			tableWrite.getModbusMaster().writeRegisters(tableWrite.getUnitId(), Integer.parseInt(host_address),  1, value);
			
		}
		else if (host_type.equals("int32")||host_type.equals("int32swap")) 
		{
			long value[] = new long[1];

			try 
			{
				// Same unsigned 32-bit check for both int32 kinds; the last argument of writeInt32
				// is true for int32swap.
				value[0] = Long.parseLong(valueToset);
				if (value[0] > 4294967295L) throw new Exception("");
				if (value[0] < 0) throw new Exception("");
			}
			catch(Exception e) 
			{
				throw new Exception("Invalid value to write, only unsigned 32 bits value authorized (0 to 4294967295)");
			}

			tableWrite.getModbusMaster().writeInt32(tableWrite.getUnitId(), Integer.parseInt(host_address),  1, value, !host_type.equals("int32"));
		}
		else if (host_type.equals("coil")) 
		{
			
			long value[] = new long[1];

			try 
			{
				value[0] = Long.parseLong(valueToset);
				if (value[0] != 0 && value[0] != 1) throw new Exception("");
			}
			catch(Exception e) 
			{
				throw new Exception("Invalid value to write, only 0 or 1 authorized");
			}

			tableWrite.getModbusMaster().writeCoils(tableWrite.getUnitId(), Integer.parseInt(host_address), 1, value);
		}
		else 
		{
			// Discrete inputs, input registers and unmapped types all end here.
			throw new Exception("Can't write this kind of value");
		}
		
		
	}
	
	public void bindModelToModbus() throws Exception {
		
		// Builds the pollers: for each type in typesList it scans every row, marks rows with a
		// type but no Modbus mapping as "Not supported", collects the non-empty addresses of rows
		// of that type, sorts them and splits them into runs. Example: addresses 10, 11, 12, 15
		// give one poller at 10 with length 3 and, after the loop, one at 15 with length 1.
		// Repeated addresses are skipped by sameKindOfVariable, and an empty table binds nothing.
		int linesCount = tableModel.getRowCount();
		if (linesCount == 0) return;
		
		Object rowNode = null;
        ModbusPoller tableModbus = null;
        Integer address = null;
        int nbGroup =0, idxFirst =0, i = 0, indice = 0;
        SortInteger t_group = new SortInteger();
        Integer firstGroupValue = null;
        Integer lastGroupValue = null;
        String home_address;
        String home_type;
        String home_format;
        int indexData = 0; 
        

		String modbusType;
		valueIndice = tableModel.getNumberColumnValue(); 
			
        for (int tab = 0; tab < typesList.length; tab++)
	 	{  
        	for (indice = 0; indice < linesCount; indice++)
    			{
    				rowNode = tableModel.getModelRowNode(indice);
    					       
                    if (indexData == 0)
                    {
    				     home_address = tableModel.getModelCellValue(rowNode, "address");
    	        		 home_type = tableModel.getModelCellValue(rowNode, "type");
    	        		 home_format = tableModel.getModelCellValue(rowNode, "format");
    				
    	        		 Util.init(home_address);
    	        		 modbusType = Util.getTypeMBClient(home_type, home_format); 
    	        
    	        		 // Statut de la ligne selon le support du type
    	        		 if (modbusType.length() == 0 && home_type.length() != 0)
    	        		{
    			        	myself.view.setViewCellValue(indice, RdeETG.STATUS_COLUMN, "Not supported");
    	        		}
    	        		else
    	        		{
    	        			myself.view.setViewCellValue(indice, RdeETG.STATUS_COLUMN, "");
    	        		}
    	        		
    	        		if (0 == modbusType.compareTo(typesList[tab]))
    				    {
    				   		// Mise à jour de l'adresse 
    	        	
    			    		String a = Util.getAddressMBClient();
    			    		if (a != null && !a.equals(""))
    			    			t_group.addElement(new Integer(a));
    				    }
                    }
                 
    			}
        	t_group.sort();
        	
        	int entry;
        	Object elt;
        	for(i =0; i < t_group.size(); i++)
        	{
        		
             	elt = t_group.elementAt(i);
             	
             	if (elt != null)
             	{
             		address = (Integer)elt;          	
        
             		entry = sameKindOfVariable(lastGroupValue, address);
             		if (entry != 0) 
             		{
             			if (entry > 0)
             			{
             				nbGroup++;
             				if (firstGroupValue == null)
             				{
             					firstGroupValue = address;
             				}
             				lastGroupValue = address;             			
             			}
             			else
             			{
             				tableModbus = addToModbus(timerFast, typesList[tab], indexData, idxFirst, firstGroupValue, nbGroup);
        				
             				listModbus.put(rowNode, tableModbus);		// pour m.a.j des valeurs			
             				nbGroup = 1;
             				idxFirst = i;
             				lastGroupValue = address;
             				firstGroupValue = address;
             			}
             		}
             	}
        	}
        	if (nbGroup > 0)
        	{
        		tableModbus = addToModbus(timerFast, typesList[tab], indexData, idxFirst, firstGroupValue, nbGroup);
        		
        		listModbus.put(rowNode, tableModbus);			
        	}
        	t_group.removeAllElements();
        	firstGroupValue = null;
        	lastGroupValue = null;
        	nbGroup = 0;
        
	 	}
		
	}
	private int sameKindOfVariable(Integer last, Integer current)	
	{
		// Returns +1 to extend the run (first address, or the next consecutive one), 0 for a
		// repeat of the last address, and -1 for a gap that closes the run.
		if (last == null) return +1;
		if (current.intValue() == last.intValue()+1)
			return +1;
		else if (current.intValue() == last.intValue())
			return 0;
		else 
			return -1;
	}
	private ModbusPoller addToModbus(PollerTimer timer, String type, int indexHost, int idxFirst, int firstGroupValue, int nbGroup) throws Exception
	{
		// Registers the poller under one key per address in the run, e.g. type "register", first
		// 10, count 3 and indexHost 0 give "0register10", "0register11" and "0register12", then
		// starts it on the shared timer and counts it as a request.
		ModbusPoller mdbTCP = new ModbusPoller(idxFirst, indexHost);
		mdbTCP.setModbusMaster(m_connection.getModbusMaster());
		mdbTCP.addListener(this);
				
		String key = Integer.toString(indexHost) +  type;
	
		// precalcul la composition des keys addresse d'une serie de cellule
		for(int n = 0; n < nbGroup; n++)  
			listModbus.put(key + Integer.toString(firstGroupValue+n), mdbTCP);
	
		mdbTCP.init(getTypeImplementation(type), firstGroupValue, nbGroup);
		mdbTCP.start(timer);		
		
		nbOfRequests++;
		
		return mdbTCP;
	}
	
	private synchronized void unbindModelFromModbus(){
		clearModbus();
	}
	
	private synchronized void clearModbus(){
		ModbusPoller mdbTCP;

		// Stops each stored poller and detaches this listener, so those pollers send no further
		// events to displayBuffer.
		for (Enumeration e = listModbus.elements() ; e.hasMoreElements() ;) 
		{
			mdbTCP = (ModbusPoller) e.nextElement();
			mdbTCP.stop();
			mdbTCP.removeListener(this);
		}
		listModbus.clear();
	}

	@Override
	public synchronized void propertyChange(PropertyChangeEvent evt) {
	    // Runs on poller callbacks; the key prefix is unit id plus event type, and each value is
	    // stored at prefix + (ref + i), so ref 10 with length 3 fills addresses 10, 11 and 12.
	    String propertyName = evt.getPropertyName();
	    ModbusPollerEvent evtModbus = (ModbusPollerEvent) evt.getNewValue();
	    long[] listValues = evtModbus.getData();
	    int ref = evtModbus.getRef();
    	String key = Integer.toString(evtModbus.getUnitId()) + evtModbus.getType();
    	int length;
    	int i;
    
	    if ( propertyName == ModbusPoller.EVENT_VALUE )
        { 
           
	    	length = evtModbus.getLength();
	    	for (i = 0; i < length; i++)
	    	{
	    		displayBuffer.put(key + Integer.toString(ref+i), String.valueOf(listValues[i]));
	    	}	    	
        }
        else if (propertyName == ModbusPoller.EVENT_COM_ERROR)
        {
      	 	// A communication error is shown for 10 display cycles and marks every address in the
      	 	// range with "?????", which the display loop reports as NOK.
      	 	myself.view.message("Com Error  type: " + evtModbus.getType() + 
      			 ", address: " + ref); 
      	 	displayErrorRemaining = 10;
      		
      	 	length = evtModbus.getLength();
	    	for (i = 0; i < length; i++)
	    	{
	    		displayBuffer.put(key + Integer.toString(ref+i), "?????");
	    	}
         
        }
        else if (propertyName == ModbusPoller.EVENT_NO_TCP_CNX)
        {
        	// A lost connection triggers a reconnect on the shared connection; the pollers are
        	// left running.
        	myself.view.message("No TCP connection : trying to reconnect...");
        	displayErrorRemaining = 10;
        	m_connection.reconnect();
        }
	    
	}
	
	 private String getTypeImplementation(String type) throws Exception {
	   // Throws through getIndex for a type not in typesList.
	   return typesImplementationList[getIndex(type)];
	}
		 
	 @Override
	 public int getIndex(String type) throws Exception {
		  // Linear search by exact, case-sensitive match; e.g. "int32swap" gives 5, and anything
		  // unknown throws "type unknown".
		  for(int i = 0; i < typesList.length; i++) {
		   if(typesList[i].equals(type)) {
		    return i;
		   }
		  }
		  throw new Exception("type unknown: "+type);
		 }
	
	 @Override
	 public boolean isTypeReadonly(String target){
		 // No type is read-only for this adapter.
		 return false;
	 }
}
