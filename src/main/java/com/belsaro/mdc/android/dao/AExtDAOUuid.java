package com.belsaro.mdc.android.dao;

import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Uuid;

import java.util.Calendar;

public class AExtDAOUuid extends DAOUuid {

	
	AExtDAOUuid(AppDb db) {
		super(db);
	}

	
	/**
	 * Ritorna il prossimo ID del tipo richiesto, composto dalla data corrente e da un progressivo
	 * 
	 * @param type
	 * @return
	 */
	public int getNext(String type) {
		// One counter is kept per type in the Uuid table. When the increment reaches 999, 999 is
		// returned but 0 is stored, so the next call inserts nothing and returns 1.
		int id = 0;
		try {
			
			Uuid uuid = getRecord(type);
			
			if(uuid != null){
				id = uuid.getUid() + 1;
				uuid.setUid(id);
				if(id == 999)
					uuid.setUid(0);
				this.updateRecord(uuid, false);
			}
			else
				id = 0;
				
			// In caso sia ancora 0 
			if(id == 0){
				id = 1;
				uuid = new Uuid(type, id);
				this.insertRecord(uuid, false);
			}
		}
		catch(Exception e){ Logger.re(e); }
				
		// Prende anno, mese e giorno per comporre un numero particolare
		Calendar cal =  Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH)+1; // Perché il mese è in base 0, devo sempre aggiungere 1
		int day = cal.get(Calendar.DAY_OF_MONTH);
		
		// substring(3) keeps the last digit of a four-digit year.
		String yearstr = String.valueOf(year).substring(3);	
		String monthstr = month < 10 ? "0"+month : String.valueOf(month);
		String daystr = day < 10 ? "0"+day : String.valueOf(day);
		
		// L'ID è composto dall'ultima cifra dell'anno + MMDD + un progressivo a 3 cifre (da 001 a 999)

		String total = yearstr+monthstr+daystr;
		
		String idStr = String.valueOf(id); 
		if(id < 10)
			idStr = "00"+id;
		else if(id < 100)
			idStr = "0"+id;
		
		// Ritorna un Integer con il numero del giorno più il progressivo (tipo 001, 002, ecc...)
		return Integer.parseInt(total + idStr);
	}
}
