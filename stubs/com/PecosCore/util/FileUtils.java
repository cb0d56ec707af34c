// Stand-in for the PecosCore library's FileUtils (paths, folders, listing, copying and deleting files), written from its callers in this program.
package com.PecosCore.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class FileUtils
{
	public static boolean exists(String path) { return path != null && new File(path).exists(); }

	public static boolean fileExists(String path) { return path != null && new File(path).isFile(); }

	public static boolean directoryExists(String path) { return path != null && new File(path).isDirectory(); }

	public static boolean isReadable(String path) { return fileExists(path) && new File(path).canRead(); }

	/** The parent path and the name joined with a slash. */
	public static String combine(String parent, String name) { return parent + "/" + name; }

	/** The path made absolute, with the system's separators. */
	public static String normalizePath(String path) { return new File(path).getAbsolutePath(); }

	public static String getFileName(String path) { return new File(path).getName(); }

	/** The names (or full paths) of the entries of a folder, sorted; none when it is no folder. */
	public static ArrayList<String> listFiles(String path, boolean fullPath) { return list(path, fullPath, false); }

	/** As listFiles, the folders only. */
	public static ArrayList<String> listDirectories(String path, boolean fullPath) { return list(path, fullPath, true); }

	protected static ArrayList<String> list(String path, boolean fullPath, boolean foldersOnly)
	{
		ArrayList<String> names = new ArrayList<String>();
		File[] entries = path == null ? null : new File(path).listFiles();
		if (entries == null) return names;
		Arrays.sort(entries);
		for (File entry : entries)
		{
			if (foldersOnly && !entry.isDirectory()) continue;
			names.add(fullPath ? entry.getPath() : entry.getName());
		}
		return names;
	}

	/** Creates the folder and its parents; true when it exists afterwards. */
	public static boolean createDirectory(String path)
	{
		File folder = new File(path);
		folder.mkdirs();
		return folder.isDirectory();
	}

	/** The path of the named folder in the parent, created when missing. */
	public static String getSubdirectory(String parent, String name) throws Exception
	{
		String path = combine(parent, name);
		if (!createDirectory(path)) throw new Exception("Unable to create directory : " + path);
		return path;
	}

	/** Deletes the file, or the folder with all it holds. */
	public static void deleteDirectory(String path) throws Exception
	{
		if (path == null || !new File(path).exists()) return;
		try (Stream<Path> walk = Files.walk(new File(path).toPath()))
		{
			for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
		}
	}

	/** Empties the folder, creating it when missing. */
	public static void resetDirectory(String path) throws Exception
	{
		deleteDirectory(path);
		createDirectory(path);
	}

	/** Creates an empty file there, with its folders. */
	public static void createFile(String path) throws Exception
	{
		File file = new File(path);
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[0]);
	}

	public static void moveFile(String source, String destination) throws Exception
	{
		Files.move(new File(source).toPath(), new File(destination).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Copies the named file or folder of one folder into another. */
	public static void copyFile(String sourceFolder, String destinationFolder, String name) throws Exception
	{
		Path source = new File(sourceFolder, name).toPath();
		Path target = new File(destinationFolder, name).toPath();
		// A folder or file that is not there (a version without a delay-time model yet) copies as nothing.
		if (!Files.exists(source)) return;
		try (Stream<Path> walk = Files.walk(source))
		{
			for (Path p : (Iterable<Path>) walk::iterator)
			{
				Path to = target.resolve(source.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else
				{
					Files.createDirectories(to.getParent());
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** Copies a version folder of the project into the backup folder. */
	public static void backupProject(String versionsPath, String backupFolder, String versionName) throws Exception
	{
		copyFile(versionsPath, backupFolder, versionName);
	}

	/** The folder that holds the first file of that name in root or below it (folders it can't read are passed over), or null. */
	public static String findFile(String name, String root) throws Exception
	{
		String[] found = new String[1];
		Files.walkFileTree(new File(root).toPath(), new SimpleFileVisitor<Path>()
		{
			public FileVisitResult visitFile(Path file, BasicFileAttributes attributes)
			{
				if (!file.getFileName().toString().equals(name))
					return FileVisitResult.CONTINUE;
				found[0] = file.getParent().toString();
				return FileVisitResult.TERMINATE;
			}

			public FileVisitResult visitFileFailed(Path file, java.io.IOException e) { return FileVisitResult.CONTINUE; }
		});
		return found[0];
	}

	public static ArrayList<String> readLines(String path) throws Exception
	{
		return new ArrayList<String>(Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8));
	}

	public static void writeLines(String path, List<String> lines) throws Exception
	{
		Files.write(new File(path).toPath(), lines, StandardCharsets.UTF_8);
	}

	/** An existing, readable file with something in it. */
	public static boolean isValidProjectFile(String path) { return isReadable(path) && new File(path).length() > 0; }

	// A readable pick file, or a readable folder of them (the GLI import reads the files in a folder).
	public static boolean isValidBinaryFile(String path) { return directoryExists(path) ? new File(path).canRead() : isReadable(path) && new File(path).length() > 0; }

	/** A folder that exists or can be made. */
	public static boolean isValidPath(String path) { return path != null && !path.trim().isEmpty() && createDirectory(path); }

	/** A file name without characters that file systems refuse. */
	public static boolean isValidName(String name) { return name != null && !name.trim().isEmpty() && !name.matches(".*[*?\"<>|].*"); }

	/** Writes the first count samples deflated, after the sample count and the deflated length. */
	public static void writeCompressed(RandomAccessFile file, float[] samples, int count) throws Exception
	{
		byte[] raw = new byte[count * 4];
		java.nio.ByteBuffer.wrap(raw).asFloatBuffer().put(samples, 0, count);
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		byte[] buffer = new byte[raw.length + 64];
		int length = deflater.deflate(buffer);
		deflater.end();
		file.writeInt(count);
		file.writeInt(length);
		file.write(buffer, 0, length);
	}

	public static float[] readCompressed(RandomAccessFile file) throws Exception
	{
		int count = file.readInt();
		byte[] packed = new byte[file.readInt()];
		file.readFully(packed);
		Inflater inflater = new Inflater();
		inflater.setInput(packed);
		byte[] raw = new byte[count * 4];
		inflater.inflate(raw);
		inflater.end();
		float[] samples = new float[count];
		java.nio.ByteBuffer.wrap(raw).asFloatBuffer().get(samples);
		return samples;
	}
}
