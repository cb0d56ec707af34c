/*
 * Holds the state of one job (status, times, progress, message, ranges and error) and saves or
 * loads it as a binary state file. writeJobFile writes the fields in a fixed order between two
 * magic numbers, then swaps the file in through a temporary copy. readJobFile must read the fields
 * back in exactly that order, after checking the magic number at both ends. A shared, locked
 * string pool is kept beside the record.
 */
package com.BrasaLin.Job;

import com.PecosCore.util.ErrorLogger;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class JobRecord {

	/**
	 * Written as an int at both the start and the end of every state file; readJobFile treats a
	 * mismatch at either end as no job.
	 */
	static int MAGIC_NUMBER = 62321;
	/**
	 * Shared by every caller of intern(); entries are only added, never removed, so the pool grows
	 * with each distinct string.
	 */
	static HashMap<String, String> internPool = new HashMap<>(); // used by
																	// intern()
	JobState state = JobState.Created;
	Date startedTime;
	Date finishedTime;
	Date lastUpdate;
	Date createdTime;
	boolean restartable = false;
	double progress = 0;
	String uuid = "";
	String title = "";
	Exception error = null;
	String message = "";
	ArrayList<LongPair> ranges = new ArrayList<>();

	/**
	 * Stamps creation with the current time and assigns a fresh random uuid; the other three dates
	 * start at zero milliseconds.
	 */
	public JobRecord() {
		createdTime = new Date();
		startedTime = new Date();
		finishedTime = new Date();
		lastUpdate = new Date();
		startedTime.setTime(0);
		startedTime.setTime(0);
		finishedTime.setTime(0);
		lastUpdate.setTime(0);
		uuid = UUID.randomUUID().toString();
	}

	public String toString() {
		return "Kill Job";
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public JobState getState() {
		return state;
	}

	public void setState(JobState state) {
		this.state = state;
	}

	public Exception getError() {
		return error;
	}

	public void setError(Exception error) {
		this.error = error;
	}

	public String getMessage() {
		return this.message;
	}

	/**
	 * Returns the live list, so callers that add to it change what writeJobFile saves.
	 */
	public ArrayList<LongPair> getRanges() {
		return this.ranges;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public Date getStartedTime() {
		return startedTime;
	}

	public void setStartedTime(Date startedTime) {
		this.startedTime = startedTime;
	}

	public Date getFinishedTime() {
		return finishedTime;
	}

	public void setFinishedTime(Date finishedTime) {
		this.finishedTime = finishedTime;
	}

	public Date getLastUpdate() {
		return this.lastUpdate;
	}

	/**
	 * Progress and its timestamp are set together; the percent is stored as given, with no range
	 * check.
	 */
	public void setProgress(double percent, Date lastUpdate) {
		this.progress = percent;
		this.lastUpdate = lastUpdate;
	}

	public double getProgress() {
		return this.progress;
	}

	/**
	 * The layout is: magic int; uuid, title and state name as UTF strings; four dates as longs;
	 * the restartable flag; the progress double; the message; the range count, then each pair's
	 * two longs; an error flag, followed by a length-prefixed Java-serialized exception when it is
	 * set; and the magic int again. Failures are logged and rethrown.
	 */
	public static void writeJobFile(String statePath, JobRecord job) throws Exception {

		FileOutputStream f = null;
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bout);

			out.writeInt(MAGIC_NUMBER);
			out.writeUTF(job.getUuid());
			out.writeUTF(job.getTitle());
			// The enum name is stored so that readJobFile can rebuild it with JobState.valueOf, so
			// renaming a constant makes older files unreadable.
			out.writeUTF(job.getStatus().toString());

			// dates are stored as milliseconds
			out.writeLong(job.getCreatedTime().getTime());
			out.writeLong(job.getStartedTime().getTime());
			out.writeLong(job.getFinishedTime().getTime());
			out.writeLong(job.getLastUpdate().getTime());

			// restartable jobs ?
			out.writeBoolean(job.isRestartable());

			// overall completion
			out.writeDouble(job.getProgress());

			out.writeUTF(job.getMessage());

			int rangecount = job.getRanges().size();
			out.writeInt(rangecount);
			for (int x = 0; x < rangecount; ++x) {
				LongPair range = job.getRanges().get(x);
				out.writeLong(range.first);
				out.writeLong(range.second);
			}
			boolean isError = (job.error == null) ? false : true;
			out.writeBoolean(isError);
			if (isError) {
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(o);
				oos.writeObject(job.error);
				oos.close();
				byte[] bytes = o.toByteArray();
				out.writeInt(bytes.length);
				out.write(bytes);
			}
			// The trailing magic lets readJobFile detect a file that was cut short.
			out.writeInt(MAGIC_NUMBER);

			out.close();
			// write to a free temporary file first, then copy over the state file
			String tmpPath = statePath + ".tmp";
			File file = new File(tmpPath);
			// Picks the first unused name, for example state.tmp, then state.tmp1, then
			// state.tmp2, so an existing temporary file is never overwritten.
			int tmpCount = 1;
			while (file.exists()) {
				tmpPath = statePath + ".tmp" + Integer.toString(tmpCount);
				file = new File(tmpPath);
				++tmpCount;
			}
			byte[] bArray = bout.toByteArray();
			f = new FileOutputStream(tmpPath);
			f.write(bArray, 0, bArray.length);
			f.close();
			f = null;
			// The copy replaces the state file and keeps the temporary file's attributes; the
			// temporary file is then deleted.
			Files.copy(Paths.get(tmpPath), Paths.get(statePath), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.COPY_ATTRIBUTES);
			file.delete();
		} catch (Exception ex) {
			// Closes the output stream only when the failure came after it was opened and before
			// its own close.
			if (f != null) {
				f.close();
			}
			ErrorLogger.logException(ex);
			throw ex;
		}

	}

	static public void reserved(String fileName, String name) {

	}

	/**
	 * Returns the first instance stored for an equal string, so two separate "abc" objects both
	 * come back as the first one; the lock makes the check and the put one step across threads.
	 */
	public static String intern(String str) {
		synchronized (internPool) {

			// see if value exists in hashmap...
			String i = internPool.get(str);
			if (i == null) {
				// first time seeing this string..
				internPool.put(str, str);
				return str;
			}
			// we have a repeated string, return the old value,we dont need
			// another copy
			return i;
		}
	}

	/**
	 * Returns null, not an exception, when the file is under 48 bytes, is read short, or lacks the
	 * magic number at either end; other read errors are logged and rethrown. Fields are read in
	 * writeJobFile's order.
	 */
	public static JobRecord readJobFile(String statePath) throws Exception {
		byte[] bArray = null;
		FileInputStream f = null;
		try {

			JobRecord job = new JobRecord();
			File file = new File(statePath);

			f = new FileInputStream(statePath);
			// The length is cast to int, so the whole file is read into one array.
			int flen = (int) file.length();
			if (flen < 48) {
				// uuid, magic numbers at front and back
				f.close();
				return null;
			}
			bArray = new byte[flen];
			int moved = f.read(bArray, 0, flen);
			if (moved != flen) {
				f.close();
				return null;
			}
			f.close();
			f = null;
			// dont leave the file hanging open, read is finished
			ByteArrayInputStream bin = new ByteArrayInputStream(bArray);
			DataInputStream in = new DataInputStream(bin);
			try {
				int magic = in.readInt();
				if (magic != MAGIC_NUMBER) {
					// invalid job, first 4 bytes of a job file should be magic
					// number
					// don't throw, just move on...
					return null;
				}
			} catch (Exception ex2) {
				throw ex2;
			}
			// now check the back
			in.reset();
			try {
				in.skipBytes(flen - 4);
				int mark2 = in.readInt();
				if (mark2 != MAGIC_NUMBER) {
					return null;
				}
			} catch (Exception ex2) {
				throw ex2;
			}

			// Rewinds again and rereads from the front to parse the fields in order.
			in.reset(); // reset checks front magic
			int magic = in.readInt();
			if (magic != MAGIC_NUMBER) {
				throw new Exception("invalid magic for file : " + statePath);
			}
			String uid = in.readUTF();
			job.uuid = uid;
			job.title = in.readUTF();
			// valueOf throws IllegalArgumentException if the stored name is not a JobState
			// constant; the outer catch logs it and rethrows it.
			job.state = JobState.valueOf(in.readUTF());

			long created = in.readLong();
			long started = in.readLong();
			long finished = in.readLong();
			long lastup = in.readLong();
			job.createdTime = new Date(created);
			job.startedTime = new Date(started);
			job.finishedTime = new Date(finished);
			job.lastUpdate = new Date(lastup);

			job.restartable = in.readBoolean();
			job.progress = in.readDouble();
			String message = in.readUTF();
			job.message = message;

			int rangecount = in.readInt();
			for (int x = 0; x < rangecount; ++x) {
				long first = in.readLong();
				long second = in.readLong();
				LongPair range = new LongPair(first, second);
				job.ranges.add(range);
			}

			boolean isError = in.readBoolean();
			if (isError) {
				int len = in.readInt();
				byte[] barray = new byte[len];
				in.read(barray, 0, len);
				ByteArrayInputStream oin = new ByteArrayInputStream(barray);
				ObjectInputStream ois = new ObjectInputStream(oin);
				Object obj = ois.readObject();
				job.error = (Exception) obj;
			}

			// Checks that the int following the parsed fields is the magic number; if it is not,
			// null is returned.
			magic = in.readInt();
			if (magic != MAGIC_NUMBER) {
				return null;
			}

			return job;
		} catch (Exception ex) {
			if (f != null) {
				f.close();
			}
			ErrorLogger.logException(ex);
			throw ex;
		}
	}

	public void setMessage(String message, Date date) {
		NameCount nc = new NameCount(message, date.getTime());
		this.message = message;
	}

	/**
	 * Appends without merging or sorting, so duplicate and overlapping pairs are kept and saved in
	 * insertion order.
	 */
	public void addRange(long first, long second) {
		LongPair range = new LongPair(first, second);
		ranges.add(range);
	}

	public String getUuid() {
		return uuid;
	}

	public boolean isRestartable() {
		return restartable;
	}

	public void setRestartable(boolean restartable) {
		this.restartable = restartable;
	}

	/**
	 * getStatus and setStatus read and write the same field as getState and setState.
	 */
	public JobState getStatus() {
		return state;
	}

	public void setStatus(JobState status) {
		state = status;
	}

}
