/*
 * Holds one page of results for JSON output: Jackson writes totalCount, currentCount and data in
 * that order and skips defaultLimit. currentCount is recomputed from the size of data on every
 * read, and totalCount falls back to that size when it was never set.
 */
package com.ibm.ssm.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.Collection;

@JsonPropertyOrder(value = { "totalCount", "currentCount", "data" })
public class PaginatedObjectCollection<T> {
	
	@JsonIgnore
	public Integer defaultLimit;
	public Integer totalCount;
	public Integer currentCount;
	public Collection<T> data = new ArrayList<T>();

	@JsonIgnore
	public Integer getDefaultLimit() {
		return defaultLimit;
	}

	public void setDefaultLimit(Integer defaultLimit) {
		this.defaultLimit = defaultLimit;
	}

	public Integer getCurrentCount() {
		// Reset before counting so that a null data reports 0 rather than a stale value.
		currentCount = 0;
		if (data != null) {
			currentCount = data.size();
		}

		return currentCount;
	}

	public Integer getTotalCount() {
		if (totalCount != null) {
			return totalCount;
		}
		return data.size();
	}

	// Appends one item instead of replacing the list, so two calls leave two entries.
	public void setData(T data) {
		this.data.add(data);
	}
	
	public void setData(Collection<T> list){
		this.data = list;
	}
	
	public Collection<T> getData(){
		return data;
	}

	public void setTotalCount(Integer totalCount) {
		this.totalCount = totalCount;	
	}

	// Generate a hashcode for this object from the hashcode of all children objects
	@Override
	public int hashCode() {
		// Summing element hashes ignores their order, and overflow wraps.
		int hashCode = 0;
		
		for (T entity : this.getData()) {
			hashCode += entity.hashCode();
		}
		
		return hashCode;
	}

	@Override
	public String toString() {
		return "PaginatedObjectCollection [defaultLimit=" + defaultLimit + ", totalCount=" + totalCount + ", currentCount="
				+ getCurrentCount() + "]";
	}
}
