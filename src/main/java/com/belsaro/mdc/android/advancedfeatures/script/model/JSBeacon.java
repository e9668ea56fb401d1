/*
 * Copies the readings of an MdcBeacon into public fields and supplies a JS constructor function
 * whose properties have the same names. The JS parameter order is typeCode, id1, id2, id3,
 * serviceUuid, distance, manufacturer, rssi, txPower, matching the Java field order.
 */
package com.belsaro.mdc.android.advancedfeatures.script.model;

import com.belsaro.mdc.android.model.MdcBeacon;

public class JSBeacon extends AJSModel {
	
	
	public int typeCode;
	public String id1;
	public String id2;
	public String id3;
	public int serviceUuid;
	public double distance;
	public int manufacturer;
	public int rssi;
	public int txPower;



	/**
	 * Leaves the numeric fields at zero and the three ids null.
	 */
	public JSBeacon() {
		
	}


	/**
	 * Takes each value from the beacon once, at construction; a null beacon throws
	 * NullPointerException.
	 */
	public JSBeacon(MdcBeacon beacon) {
		
		this.typeCode 		= beacon.getTypeCode();
		this.id1 			= beacon.getId1();
		this.id2 			= beacon.getId2();
		this.id3 			= beacon.getId3();
		this.serviceUuid 	= beacon.getServiceUuid();
		this.distance 		= beacon.getDistance();
		this.manufacturer 	= beacon.getManufacturer();
		this.rssi 			= beacon.getRssi();
		this.txPower 		= beacon.getTxPower();
		
	}

	
	@Override
	public String getScript() {
		
		StringBuffer sb = new StringBuffer();
		
		// The parameter names and the assignments below keep the same names as the Java fields, so
		// a JS object built with this function has the same shape.
		sb.append("function JSBeacon(typeCode,id1,id2,id3,serviceUuid,distance,manufacturer,rssi,txPower) {\n");
		sb.append("     this.typeCode = typeCode;\n");
		sb.append("     this.id1 = id1;\n");
		sb.append("     this.id2 = id2;\n");
		sb.append("     this.id3 = id3;\n");
		sb.append("     this.serviceUuid = serviceUuid;\n");
		sb.append("     this.distance = distance;\n");
		sb.append("     this.manufacturer = manufacturer;\n");
		sb.append("     this.rssi = rssi;\n");
		sb.append("     this.txPower = txPower;\n");
		sb.append("}\n\n");
		
		return sb.toString();
		
	}
	
	
}
