package com.valralor.parser;

/**
 * One map per <product>, with the keys name, identifier and icon.
 */
public class ProductsListingSaxParser extends BaseSaxParser {

	public ProductsListingSaxParser() {
		super("product", "name", "identifier", "icon");
	}
}
