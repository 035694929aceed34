package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Maps the InboxMessage table: one message of the user's inbox, as received in the stream. The
 * table is written and read with raw SQL (StreamItem.CreateOrUpdateTask inserts a row per new
 * message; the stream drops messages whose row has deleted = 1), so this class only defines the
 * columns. The flags read, anonymous and deleted are stored as 0/1.
 */
@DatabaseTable(tableName = "InboxMessage")
public class InboxMessage
{
	/**
	 * The server's messageID.
	 */
	@DatabaseField(columnName = "_id", id = true)
	private int id;
	@DatabaseField
	private String sender;
	@DatabaseField
	private String date;
	@DatabaseField
	private String subject;
	@DatabaseField
	private int read;
	@DatabaseField
	private String regarding;
	@DatabaseField
	private int anonymous;
	@DatabaseField
	private String content;
	@DatabaseField
	private String plainText;
	/**
	 * Length of the message's audio in seconds (0 without audio).
	 */
	@DatabaseField
	private double audioLength;
	@DatabaseField
	private int deleted;

	public InboxMessage()
	{
		super();
	}
}
