/*
 * Holds the bookshelf feed address, which BookShelf fetches and uses as its cache key.
 */
package cn.com.fentara.pcauto.tvmagazine.config;

public class Interface {

	public static final String BOOKSHELF_JSON_URL = "http://reader.tvmag.example/mag/mitv/json/magazines.json";
	
}
