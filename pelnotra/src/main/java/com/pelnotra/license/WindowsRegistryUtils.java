package com.pelnotra.license;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>有关写入、读取注册单表中信息的工具类</p>
 * <p>通过调用命令行工具reg.exe来访问Windows注册表</p>
 */
public class WindowsRegistryUtils {

	private WindowsRegistryUtils() {
		//工具类，不可实例化
	}

	/**
	 * 用于查找和读取注册表项名称的注册表查询操作标识，&ltreg query&gt;
	 */
	private static final String QUERY = "query";

	/**
	 * 获取Windows中  Common AppData  参数值。
	 *
	 * @return Common AppData 参数对应的值，如果不存在则为null
	 * @throws WindowsRegistryInaccessibleException 如果无法访问Windows注册表
	 */
	public static String getCommonAppData() throws WindowsRegistryInaccessibleException {
		return queryValue("HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",
				"Common AppData");
	}

	/**
	 * 为了获取某个注册表项下面所有键的名字
	 *
	 * @param keyPath 需要读取的完整的key路径(例如：<code>HKEY_LOCAL_MACHINE\Software\Microsoft</code>)
	 * @return 某个注册表项下面所有键的名字
	 * @throws WindowsRegistryInaccessibleException 如果无法访问Windows注册表，则抛出该异常
	 */
	public static List<String> queryKeys(final String keyPath) throws WindowsRegistryInaccessibleException {
		//创建查询的list
		List<String> keyNames = new ArrayList<String>();
		//执行带有"query"参数的regCmd方法，返回输出的各行
		List<String> lines = regCmd(QUERY, keyPath);
		for(String line : lines) {
			if(!line.startsWith("!") && !line.isEmpty()) {
				// reg query lists subkeys as full paths starting with keyPath, and the line equal
				// to keyPath is the key itself. getName keeps the last backslash segment, which
				// relies on the Windows separator.
				if(line.startsWith(keyPath) && !line.equals(keyPath))
					keyNames.add(new File(line).getName());
			}
		}
		return keyNames;
	}

	/**
	 * 用于获取某个值在windows注册表中对应的value值。
	 *
	 * @param keyPath   需要读取的完整的key路径(例如：<code>HKEY_LOCAL_MACHINE\Software\Microsoft</code>)
	 * @param valueName 需要获取的value所对应的参数名
	 * @return 要查询的key对应的value值，如果不存在则为null
	 * @throws WindowsRegistryInaccessibleException 如果无法访问Windows注册表
	 */
	public static String queryValue(final String keyPath, final String valueName)
			throws WindowsRegistryInaccessibleException {
		List<String> lines = regCmd(QUERY, keyPath, "/v", valueName);
		// Null when the value is absent or its type is not REG_SZ.
		return findValues(lines).get(valueName);
	}

	/**
	 * 用于获取某个键在windows注册表中的默认参数对应的值
	 *
	 * @param keyPath the complete key path you want to read (e.g.
	 *                <code>HKEY_LOCAL_MACHINE\Software\Microsoft</code>)
	 * @return the value you looked for
	 * @throws WindowsRegistryInaccessibleException 如果无法访问Windows注册表
	 */
	public static String queryDefaultValue(final String keyPath) throws WindowsRegistryInaccessibleException {
		List<String> lines = regCmd(QUERY, keyPath, "/ve");
		// The default value is labelled "<NO NAME>" by older Windows and "(Default)" by current
		// versions; the name pattern in findValues admits angle brackets and parentheses for it.
		Map<String, String> values = findValues(lines);
		return values.containsKey("<NO NAME>") ? values.get("<NO NAME>") : values.get("(Default)");

	}

	/**
	 * 用于获取自定一个具体key路径下面的所有的键值对，并返回一个Map集合。
	 *
	 * @param keyPath 需要读取的完整的key路径(例如：<code>HKEY_LOCAL_MACHINE\Software\Microsoft</code>)
	 * @return Map集合<注册表项名称,键值>
	 * @throws WindowsRegistryInaccessibleException 如果无法访问Windows注册表则被抛出。
	 */
	public static Map<String, String> queryValues(String keyPath) throws WindowsRegistryInaccessibleException {
		List<String> lines = regCmd(QUERY, keyPath);
		return findValues(lines);
	}

	/**
	 * Extracts the &lt;Name, Type, Value&gt; values of &lt;reg query&gt;
	 * 将注册表中查询的返回值转换成Map集合<注册表项名称,键值>
	 *
	 * @param lines 将注册表中查询的结果转换成字符串列表
	 * @return <注册表项名称,键值>map集合
	 */
	protected static Map<String, String> findValues(final List<String> lines) {
		// Parses lines like "    Name    REG_SZ    data": group 1 is the name and group 4 the
		// data. Other types, including REG_EXPAND_SZ, are skipped, as are names with characters
		// other than word characters, angle brackets, parentheses or spaces.
		String regxLeadingSpace = "^ {4}";
		String regxValueName = "([\\w\\<\\>\\(\\) ]+?)";
		String regxFirstSeparatorSpace = "([ ]{4}|\t)";
		String regxType = "REG_SZ";
		String regxLastSeparatorSpace = "($|[ ]{4}|\t)";
		String regxTrailingValueContent = "(.*)$";
		String regex = regxLeadingSpace + regxValueName + regxFirstSeparatorSpace + regxType
				+ regxLastSeparatorSpace + regxTrailingValueContent;
		HashMap<String, String> values = new HashMap<String, String>();
		for(String line: lines) {
			if(!line.matches(regex)) {
				continue;
			}
			values.put(line.replaceFirst(regex, "$1"), line.replaceFirst(regex, "$4"));
		}
		return values;
	}

	/**
	 * 在windows注册表中增加键值对，如果键值对已经存在则会更新。该函数的执行等同于：
	 * <code>reg add /v valueName /d value /f</code>
	 *
	 * @param keyPath   需要读取的完整的key路径(例如：<code>HKEY_LOCAL_MACHINE\Software\Microsoft</code>)
	 * @param valueName 需要增加的value对应的参数名
	 * @param value     需要增加的value的值
	 * @throws WindowsRegistryInaccessibleException 如果无法启动reg.exe进程
	 */
	public static void addValue(final String keyPath, final String valueName, final String value)
			throws WindowsRegistryInaccessibleException {
		// /f suppresses reg.exe's overwrite confirmation, which would otherwise wait for console
		// input and block waitFor.
		regCmd("add", keyPath, "/v", valueName, "/d", value, "/f");
	}

	/**
	 * 在windows注册表中用于删除一个键值对。相当于注册表命令：
	 * <code>reg delete</code> 中的 <code>/v</code>参数。
	 *
	 * @param keyPath   完整的key路径 (例如: <code>HKEY_LOCAL_MACHINE\Software\Microsoft</code>)
	 * @param valueName The value name of the value to be removed.
	 * @throws WindowsRegistryInaccessibleException 如果无法启动reg.exe进程
	 */
	public static void deleteValue(final String keyPath, final String valueName)
			throws WindowsRegistryInaccessibleException {
		regCmd("delete", keyPath, "/v", valueName, "/f");
	}

	/**
	 * Creates a {@code reg.exe} process with the given command and arguments
	 * parameter. This process is started and the output stream is read.
	 *
	 * @param cmd       windows registry操作命令
	 * @param arguments 实现该命令所需的参数
	 * @return 返回一个包含注册表列表的字符串（在Windows系统上执行reg.exe执行过程的标准输出）
	 * @throws WindowsRegistryInaccessibleException 如果无法启动reg.exe进程
	 */
	private static List<String> regCmd(final String cmd, final String... arguments)
			throws WindowsRegistryInaccessibleException {
		// The exit code and stderr are ignored, so a failing command yields fewer or no lines
		// rather than an exception.
		List<String> cmdline = new ArrayList<String>(Arrays.asList(getNativeRegistryToolExecutable(), cmd));
		cmdline.addAll(Arrays.asList(arguments));
		ProcessBuilder pBuilder = new ProcessBuilder(cmdline);
		Process queryProcess;
		try {
			queryProcess = pBuilder.start();
		} catch (IOException e) {
			throw new WindowsRegistryInaccessibleException(e);
		}
		// Stdout is drained on its own thread so the process cannot stall on a full pipe before
		// waitFor returns.
		BufferedLineStreamReader blsr = new BufferedLineStreamReader(queryProcess.getInputStream());
		blsr.start();
		try (InputStream error = queryProcess.getErrorStream(); OutputStream input = queryProcess.getOutputStream()) {
			queryProcess.waitFor();
			blsr.join();
		} catch (InterruptedException e) {
			// Restores the interrupt flag and returns a copy of the lines read so far.
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			// closing the unused streams failed; the lines read are still returned
		} finally {
			queryProcess.destroy();
		}
		return blsr.getLines();
	}

	/**
	 * 获取能执行Windows注册表操作的路径
	 *
	 * @return native registry tool or only "reg.exe" (if system directory could not be resolved)
	 */
	private static String getNativeRegistryToolExecutable() {
		String windir = System.getenv("windir");
		// Sysnative lets a 32-bit JVM on 64-bit Windows reach the 64-bit reg.exe and registry
		// view. Otherwise "reg.exe" is resolved through PATH.
		File nativeRegexe = new File(new File(windir, "Sysnative"), "reg.exe");
		if(nativeRegexe.isFile()) {
			return nativeRegexe.getPath();
		} else {
			return "reg.exe";
		}
	}

	/**
	 * 在单独线程中按行读取输入流的类
	 *
	 */
	static class BufferedLineStreamReader extends Thread {
		private ArrayList<String> lines;
		private InputStream is;

		BufferedLineStreamReader(InputStream is) {
			this.is = is;
			this.lines = new ArrayList<String>();
		}

		@Override
		public void run() {
			// Decodes with the platform default charset. A read error ends the loop and keeps the
			// lines read so far.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(this.is));) {
				String nextline;
				while((nextline = reader.readLine()) != null) {
					synchronized (lines) {
						lines.add(nextline);
					}
				}
			} catch(IOException e) {
				//ignore
			}
		}

		public List<String> getLines() {
			synchronized (lines) {
				return new ArrayList<String>(lines);
			}
		}
	}
}
