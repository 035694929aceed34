package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Maps the Link table: a titled web link. Data creates the table and offers its DAO
 * (getLinks()); no screen of this tree reads or writes it.
 */
@DatabaseTable(tableName = "Link")
public class Link
{
	@DatabaseField(columnName = "_id", id = true)
	private int id;
	@DatabaseField
	private String title;
	@DatabaseField
	private String url;

	public Link()
	{
		super();
	}
}
