/*
 * Keeps named, typed settings in a name-sorted map and saves or loads them as text lines of name,
 * type and value separated by tabs. Each typed put goes through internalPut, which stores the
 * value and then tells every listener. Each typed get goes through internalGet, which returns the
 * stored value only when its type matches the one asked for; otherwise it stores the caller's
 * default and returns that. Reads, writes, puts and gets all lock on the instance. Loading with
 * read replaces entries without notifying listeners.
 */
package com.ixnorel.fx.settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Settings
{
	/**
	 * Keyed by field name; the TreeMap makes write emit lines in name order.
	 */
	Map<String,FieldTypeAndValue> mFields;
	/**
	 * Copy-on-write, so the loop in internalPut walks a snapshot even if a listener adds or
	 * removes itself while being notified.
	 */
	List<Listener> mListeners;
	
	public interface Listener
	{
		/**
		 * Called after every put, while the Settings lock is held, with the type and value just
		 * stored.
		 */
		void onFieldChanged(String name, Type type, Object value);
	}
	
	static final String SEPARATOR = "\t";
	
	public enum Type
	{
		BOOLEAN,
		INTEGER,
		LONG,
		FLOAT,
		DOUBLE,
		STRING,
		UNDEFINED;
		
		/**
		 * Matches names case-insensitively, so "integer" gives INTEGER; a name that matches
		 * nothing also gives UNDEFINED, which read skips.
		 */
		public static Type fromString(String name)
		{
			Type type = UNDEFINED;
			for(Type t: Type.values())
			{
				if( name.compareToIgnoreCase(t.name()) == 0 )
				{
					type = t;
					break;
				}
			}
			return type;
		}
	}
	
	public Settings()
	{
		mFields = new TreeMap<String,FieldTypeAndValue>();
		mListeners = new CopyOnWriteArrayList<Listener>();
	}
	
	public void addListener(Listener listener)
	{
		// A listener already in the list is not added again, so it hears each change once.
		if( !mListeners.contains(listener) )
			mListeners.add(listener);
	}
	
	public void removeListener(Listener listener)
	{
		mListeners.remove(listener);
	}
	
	/**
	 * Returns false if reading the stream failed.
	 */
	public synchronized boolean read(InputStream is)
	{
		try( BufferedReader br = new BufferedReader(new InputStreamReader(is)) )
		{
			// Each line must hold at least a name and a type field. Lines with an unknown type are
			// skipped, and a repeated name keeps the value from its last line. The stream is
			// closed once reading ends, also when it fails.
			Object value = null;
			while( true )
			{
				String line = br.readLine();
				if(line == null)
					break;
				
				// A STRING value that holds tabs is split into extra fields here and joined again
				// below, e.g. "title\tSTRING\ta\tb" gives the value "a\tb".
				String[] fields = line.split(SEPARATOR);
				Type type = Type.fromString(fields[1]);
				switch(type)
				{
					case UNDEFINED:
						continue;
					case BOOLEAN:
						value = Boolean.parseBoolean(fields[2]);
						break;
					case INTEGER:
						value = Integer.parseInt(fields[2]);
						break;
					case LONG:
						value = Long.parseLong(fields[2]);
						break;
					case FLOAT:
						value = Float.parseFloat(fields[2]);
						break;
					case DOUBLE:
						value = Double.parseDouble(fields[2]);
						break;
					case STRING:
						value = "";
						for( int i=2; i<fields.length; i++ )
						{
							// A line with no value field, such as "title\tSTRING", leaves the
							// value as "".
							value = value + (i==2 ? "" : SEPARATOR) + fields[i];
						}
						break;
				}
				// Replaces any earlier entry for the name outright.
				mFields.put(fields[0], new FieldTypeAndValue(type,value));
			}
		}
		catch( IOException e )
		{
			// Fields parsed before the failure stay in the map.
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Returns false if writing to the stream failed.
	 */
	public synchronized boolean write(OutputStream os)
	{
		// Type names are written in upper case, which fromString reads back. Text is encoded with
		// the platform default charset, the same one read decodes with. The stream is left open,
		// and a null stream gets nothing. A null string is not written, so it reads back as missing.
		String store = "";
		
		for( Map.Entry<String,FieldTypeAndValue> entry : mFields.entrySet() )
		{
			if( entry.getValue().getValue() == null )
				continue;
			// Lines end in CRLF, which readLine accepts, and toString output such as 1.5 parses
			// back with the matching parser.
			store += entry.getKey() + SEPARATOR + entry.getValue().getType().name() + SEPARATOR + entry.getValue().getValue().toString() + "\r\n";
		}
		
		try
		{
			if( os != null )
			{
				os.write(store.getBytes());
			}
		}
		catch( IOException e )
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * An existing entry is changed in place, type included, so putInt then putString on one key
	 * leaves a STRING.
	 */
	private synchronized void internalPut(String key, Type type, Object value)
	{
		if( mFields.containsKey(key) )
		{
			FieldTypeAndValue field = mFields.get(key);
			field.setType(type);
			field.setValue(value);
		}
		else
		{
			FieldTypeAndValue field = new FieldTypeAndValue(type, value);
			mFields.put(key, field);
		}
		// Listeners are called even when the new value equals the old one.
		for( Listener listener : mListeners )
			listener.onFieldChanged(key, type, value);
	}
	
	public void putBool(String key, boolean value)
	{
		// Boxed so internalPut can hold every type as an Object.
		internalPut(key, Type.BOOLEAN, new Boolean(value));
	}
	
	public void putInt(String key, int value)
	{
		internalPut(key, Type.INTEGER, new Integer(value));
	}
	
	public void putLong(String key, long value)
	{
		internalPut(key, Type.LONG, new Long(value));
	}
	
	public void putFloat(String key, float value)
	{
		internalPut(key, Type.FLOAT, new Float(value));
	}
	
	public void putDouble(String key, double value)
	{
		internalPut(key, Type.DOUBLE, new Double(value));
	}
	
	public void putString(String key, String value)
	{
		internalPut(key, Type.STRING, value);
	}
	
	/**
	 * A missing key or a type mismatch stores the default under that key, so write will save it.
	 * For example, with "x" held as INTEGER 5, getLong("x", 7) returns 7 and turns the entry into
	 * LONG 7, without notifying listeners.
	 */
	private synchronized Object internalGet(String name, Type type, Object defaultValue)
	{
		Object value = null;
		
		if( mFields.containsKey(name) )
		{
			FieldTypeAndValue field = mFields.get(name);
			if( field.getType() == type )
			{
				value = field.getValue();
			}
			else
			{
				value = defaultValue;
				
				field = new FieldTypeAndValue(type, value);
				mFields.put(name, field);
			}
		}
		else
		{
			value = defaultValue;
			
			FieldTypeAndValue field = new FieldTypeAndValue(type, value);
			mFields.put(name, field);
		}
		
		return value;
	}
	
	public boolean getBool(String key, boolean defaultValue)
	{
		// The cast holds because internalGet only returns a stored value whose type tag is
		// BOOLEAN, or the Boolean default.
		return ((Boolean)internalGet(key,Type.BOOLEAN,new Boolean(defaultValue))).booleanValue();
	}
	
	public int getInt(String key, int defaultValue)
	{
		return ((Integer)internalGet(key,Type.INTEGER,new Integer(defaultValue))).intValue();
	}
	
	public long getLong(String key, long defaultValue)
	{
		return ((Long)internalGet(key,Type.LONG,new Long(defaultValue))).longValue();
	}
	
	public float getFloat(String key, float defaultValue)
	{
		return ((Float)internalGet(key,Type.FLOAT,new Float(defaultValue))).floatValue();
	}
	
	public double getDouble(String key, double defaultValue)
	{
		return ((Double)internalGet(key,Type.DOUBLE,new Double(defaultValue))).doubleValue();
	}
	
	public String getString(String key, String defaultValue)
	{
		// A null default is stored as a null STRING, which write leaves out.
		return (String)internalGet(key,Type.STRING,defaultValue);
	}
	
	/**
	 * Pairs a type tag with its boxed value; the tag picks the parser in read and decides which
	 * getter sees the value.
	 */
	private class FieldTypeAndValue
	{
		Type mType;
		Object mValue;
		
		public FieldTypeAndValue(Type type, Object value)
		{
			mType = type;
			mValue = value;
		}

		public Type getType() {
			return mType;
		}

		public void setType(Type type) {
			this.mType = type;
		}

		public Object getValue() {
			return mValue;
		}

		public void setValue(Object value) {
			this.mValue = value;
		}
	}
}
