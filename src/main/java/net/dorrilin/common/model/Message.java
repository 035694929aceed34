/*
 * Holds a message being composed or already sent, with a title, long and short text, a recorded
 * audio file, sample content and file attachments, persisted through ORMLite. The `has*` flags
 * record which parts the message uses. The text setters raise a flag when the trimmed text passes
 * `PLUtil.validateString` but never lower it. The audio and sample-audio `File` objects are not
 * columns; only their paths are stored. Audio for a message with a real id lives at
 * message-<id>.wav in the app files directory, and sample audio defaults to sample-<id>.wav there.
 */
package net.dorrilin.common.model;

import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

@SuppressWarnings("serial")
@DatabaseTable(tableName = "Message")
public class Message implements Serializable, PLFilter.PLFilterable {

	@DatabaseField(id = true, columnName = "_id")
	private Integer id;
	@DatabaseField(canBeNull = false)
	private String title;
	@DatabaseField
	private String longMessage;
	@DatabaseField
	private String shortMessage;
	@DatabaseField
	private String sampleText;
	@DatabaseField
	private String sampleShortText;
	@DatabaseField
	private String filePath;
	@DatabaseField
	private Boolean hasLongText;
	@DatabaseField
	private Boolean hasShortText;
	@DatabaseField
	private Boolean hasAudio;
	@DatabaseField
	private Boolean hasAttachments;
	/**
	 * The whole list of `File` objects is stored as one serialized value.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private ArrayList<File> attachments;
	@DatabaseField
	private Integer batchID;

	/**
	 * Not a column, so a message loaded from the table has no `File` here until one is set; its
	 * location survives in `filePath`.
	 */
	private File audio;
	@DatabaseField
	private String sampleAudioPath;
	/**
	 * Not a column; `getSampleAudio` rebuilds it from `sampleAudioPath`.
	 */
	private File sampleAudio;
	@DatabaseField
	private Boolean sent;

	public Message() {
		// -1 marks a message without a server id; `setAudio` leaves audio in place while the id is
		// -1.
		this.id = -1;
		this.title = null;
		this.longMessage = null;
		this.shortMessage = null;
		this.filePath = null;
		this.audio = null;
		this.hasAttachments = false;
		this.hasAudio = false;
		this.hasLongText = false;
		this.hasShortText = false;
		this.sent = false;
		this.attachments = Lists.newArrayList();
	}

	public Message(int id, String title, String longMessage, String shortMessage, File audio, Integer batchID,
			Boolean hasAttachments, Boolean sent) {
		// The flags come from validating each text and from `audio` being non-null. The chained
		// constructor may set a default message-<id>.wav file, which the lines below replace with
		// the given file.
		this(id, title, PLUtil.validateString(longMessage), PLUtil.validateString(shortMessage), (audio != null),
				hasAttachments, sent);
		this.longMessage = longMessage;
		this.shortMessage = shortMessage;
		this.audio = audio;
		if (audio != null) {
			this.filePath = audio.getPath();
		}
		this.attachments = Lists.newArrayList();
		this.sent = sent;
		this.batchID = batchID;
	}

	public Message(int id, String title, Boolean hasLongMessage, Boolean hasShortMessage, Boolean hasAudio,
			Boolean hasAttachments, Boolean sent) {
		this.id = id;
		this.title = title;
		this.hasLongText = hasLongMessage;
		this.hasShortText = hasShortMessage;
		this.hasAudio = hasAudio;
		// `hasAudio` must be non-null because it is unboxed here. For id 7 this points at
		// message-7.wav in the files directory; the file itself is not created.
		if (hasAudio) {
			this.audio = new File(PLApplication.getContext().getFilesDir(), "message-" + id + ".wav");
		}
		this.sent = sent;
		// A null `hasAttachments` is treated as false.
		this.hasAttachments = hasAttachments != null ? hasAttachments : false;
		this.attachments = Lists.newArrayList();
	}

	/**
	 * The attachments list and audio `File` are shared with the source, not duplicated; sample
	 * fields are not carried over.
	 */
	public Message(Message copyFrom) {
		this.id = copyFrom.id;
		this.title = copyFrom.title;
		this.hasLongText = copyFrom.hasLongText;
		this.hasShortText = copyFrom.hasShortText;
		this.hasAudio = copyFrom.hasAudio;
		this.hasAttachments = copyFrom.hasAttachments;
		this.longMessage = copyFrom.longMessage;
		this.shortMessage = copyFrom.shortMessage;
		this.filePath = copyFrom.filePath;
		this.audio = copyFrom.audio;
		this.attachments = copyFrom.attachments;
		this.sent = copyFrom.sent;
		this.batchID = copyFrom.batchID;
	}

	public Boolean hasLongText() {
		return hasLongText;
	}

	public Boolean hasShortText() {
		return hasShortText;
	}

	public Boolean hasAudio() {
		return hasAudio;
	}

	public Boolean hasAttachments() {
		return hasAttachments;
	}

	/**
	 * This checks the audio flag, not whether the audio file exists.
	 */
	public Boolean isReadyToSend() {
		return PLUtil.validateString(title) && (PLUtil.validateString(longMessage)
				|| PLUtil.validateString(shortMessage) || hasAudio());
	}

	/**
	 * A sent message with audio passes without touching the file. An unsent one needs its audio
	 * file to exist, so `audio` must be set whenever `hasAudio` is true and `sent` is false. All
	 * flags are unboxed and must be non-null.
	 */
	public Boolean checkContent() {
		return (hasLongText && PLUtil.validateString(longMessage))
				|| (hasShortText && PLUtil.validateString(shortMessage)) || (hasAudio && sent)
				|| (hasAudio && audio.exists());
	}

	public Boolean checkSampleContent() {
		// Reads the field directly, so sample audio counts only after `setSampleAudio` or
		// `getSampleAudio` has filled it.
		return (hasLongText && PLUtil.validateString(sampleText)) || (hasShortText && PLUtil.validateString(sampleShortText)) || (hasAudio && (sampleAudio != null && sampleAudio.exists()));
	}

	public boolean addAttachment(File file) {
		boolean result = true;

		if (attachments == null) {
			attachments = Lists.newArrayList();
		}

		// `File` equality compares paths, so adding the same path twice returns false and leaves
		// the list unchanged.
		if (attachments.contains(file)) {
			result = false;
		} else {
			attachments.add(file);
			hasAttachments = true;
		}

		return result;
	}

	public void removeAttachment(File attachment) {
		attachments.remove(attachment);
		// The flag is cleared only when the last attachment is gone.
		if (attachments.isEmpty()) {
			hasAttachments = false;
		}
	}

	@Override
	public String getFilterString() {
		return title;
	}

	public List<File> getAttachments() {
		return attachments;
	}

	public File getAudio() {
		return audio;
	}

	/**
	 * A message with a real id gets its audio moved to message-<id>.wav, so the file has a
	 * predictable name. If the move fails, the audio stays where it is.
	 */
	public void setAudio(File audio) {
		if (audio != null) {
			hasAudio = true;
			// While the id is -1 there is no stable name to move to, so the file is kept where it
			// is.
			if (id != -1) {
				// Need to move to standard file
				try {
					File updatedTarget = new File(PLApplication.getContext().getFilesDir(), "message-" + id + ".wav");
					// For id 12 the file becomes message-12.wav in the files directory.
					Files.move(audio, updatedTarget);
					this.audio = updatedTarget;
				} catch (Exception e) {
					PLLog.printStackTrace(e);
					this.audio = audio;
				}
			} else {
				this.audio = audio;
			}
			// Always reflects the final location, whether or not the move happened.
			filePath = this.audio.getPath();
		} else {
			// Clears the file and path but leaves `hasAudio` unchanged.
			filePath = null;
			this.audio = null;
		}
	}

	public void deleteAudio() {
		// The flag is cleared and the file deleted; the `audio` reference and `filePath` are left
		// as they were.
		this.hasAudio = false;
		audio.delete();
	}

	public String getFilePath() {
		return filePath;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getLongMessage() {
		return longMessage;
	}

	public void setLongMessage(String longMessage) {
		if (longMessage != null) {
			this.longMessage = longMessage.trim();
		} else {
			this.longMessage = longMessage;
		}

		// The flag is set only after trimming, so whitespace-only text does not raise it if
		// `validateString` rejects it.
		if (PLUtil.validateString(this.longMessage)) {
			hasLongText = true;
		}
	}

	public Boolean getSent() {
		return sent;
	}

	public void setSent(Boolean sent) {
		this.sent = sent;
	}

	public String getShortMessage() {
		return shortMessage;
	}

	public void setShortMessage(String shortMessage) {
		if (shortMessage != null) {
			this.shortMessage = shortMessage.trim();
		} else {
			this.shortMessage = shortMessage;
		}

		if (PLUtil.validateString(this.shortMessage)) {
			hasShortText = true;
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		// `title` must be non-null.
		this.title = title.trim();
	}

	public Integer getBatchID() {
		return batchID;
	}

	public void setBatchID(Integer batchID) {
		this.batchID = batchID;
	}

    public void setHasAttachments(Boolean hasAttachments) {
        this.hasAttachments = hasAttachments;
    }

	public File getSampleAudio() {
		// A stored path is reused when present; otherwise the default sample-<id>.wav is chosen
		// and its path recorded, e.g. id 5 gives sample-5.wav. The result is cached for later
		// calls.
		if (sampleAudio == null && PLUtil.validateString(sampleAudioPath)) {
			sampleAudio = new File(sampleAudioPath);
		} else if (sampleAudio == null) {
			sampleAudio = new File(PLApplication.getContext().getFilesDir(), "sample-" + id + ".wav");
			sampleAudioPath = sampleAudio.getPath();
		}
		return sampleAudio;
	}

	public void setSampleAudio(File sampleAudio) {
		this.sampleAudio = sampleAudio;
		// The argument must be non-null, since its path is read immediately.
		this.sampleAudioPath = this.sampleAudio.getPath();
	}

	public String getSampleShortText() {
		return sampleShortText;
	}

	public void setSampleShortText(String sampleShortText) {
		this.sampleShortText = sampleShortText;
	}

	public String getSampleText() {
		return sampleText;
	}

	public void setSampleText(String sampleText) {
		this.sampleText = sampleText;
	}
}
