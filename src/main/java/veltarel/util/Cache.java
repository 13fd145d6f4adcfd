/*
 * Keeps a bounded Hashtable that evicts the earliest inserted key once maxSize entries are held.
 * The expiry stack records keys in insertion order, and put and remove update it under the same
 * lock. Overwriting an existing key keeps that key's original place, so eviction follows first
 * insertion, not last use.
 */
package veltarel.util;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

public class Cache extends Hashtable {

	private static final long serialVersionUID = 4294096645996354416L;

	private final int maxSize; 
	
	/**
	 * The bottom of the stack holds the oldest key, which put evicts first.
	 */
	private final Stack expiry = new Stack();
	
	public Cache(int capacity) {
		super(capacity+1);
		this.maxSize = capacity;
	}
	
	public synchronized void clear() {
		super.clear();
		this.expiry.clear();
	}
	
	public synchronized Object put(Object key, Object object) {
		Object result = null;
		if(containsKey(key)) {
			result = super.put(key, object);
		} else {
			if (size() < this.maxSize) {
				result = super.put(key, object);
				this.expiry.push(key);
			} else {
				// Removing through this.remove keeps expiry in step with the table. maxSize must
				// be at least one, because an empty stack has no first element to evict.
				this.remove(this.expiry.firstElement());
				result = super.put(key, object);
				this.expiry.push(key);
			}
		}
		return result;
	}
	
	public synchronized void putAll(Map t) throws ArrayIndexOutOfBoundsException {
		int newElements = 0;
		
		for(Iterator it = t.keySet().iterator();it.hasNext();) {
			if(!this.containsKey(it.next())) newElements++;
		}
		// Only keys not yet present are counted. The whole map is rejected before any insertion,
		// so nothing is evicted or added when it would overflow.
		if(newElements + this.size() > this.maxSize) {
			throw new ArrayIndexOutOfBoundsException();
		} else {
			for(Iterator it = t.keySet().iterator();it.hasNext();) {
				Object key = it.next();
				this.put(key,t.get(key));
			}
		}
	}
	
	public synchronized Object remove(Object key) {
		Object result = null;
		if(this.containsKey(key)) {
			result = super.remove(key);
			this.expiry.remove(key);
		}
		return result;
	}

}
