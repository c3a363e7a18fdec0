/*
 * Exercises the parseXML importer against a MySQL database named by an environment variable,
 * checking stored rows against Base64 values built locally by b64. Paths ending in System.exit run
 * main in a child JVM; the others call main directly, so those paths must return normally. The
 * last test checks the URL filter and text conversion without a database.
 */
package com.vallelix.dom4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;

// 需要环境变量 PARSEXML_MYSQL=user:passwd@host:port/db，库中已导入 schema.sql
public class parseXMLTest {

	static final String DB = System.getenv("PARSEXML_MYSQL");
	static final String XML = "src/test/resources/capture.xml";

	static String b64(String s) throws Exception {
		return java.util.Base64.getEncoder().encodeToString(s.getBytes("UTF-8"));
	}

	// 每行各列以 | 连接
	static List<String> rows(String sql, String caseId) throws Exception {
		// Splits on each separator, so "u:p@localhost:1/none" yields u, p, localhost, 1, none in
		// that order.
		String[] p = DB.split("[:@/]");
		Connection conn = new DBUtils(p[0], p[1], p[2], p[3], p[4]).getConnection();
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, caseId);
		ResultSet rs = ps.executeQuery();
		List<String> ret = new ArrayList<String>();
		while (rs.next()) {
			// Columns are joined with "|", and SQL NULL becomes the text null, as in the expected
			// Refer values.
			String row = rs.getString(1);
			for (int c = 2; c <= rs.getMetaData().getColumnCount(); c++) {
				row += "|" + rs.getString(c);
			}
			ret.add(row);
		}
		conn.close();
		return ret;
	}

	// 在子进程中运行 main（main 会调用 System.exit）
	static String runChild(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("java",
				"-Dfile.encoding=UTF-8", "-Dsun.stdout.encoding=UTF-8", "-cp",
				System.getProperty("java.class.path"), "com.vallelix.dom4j.parseXML"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		// Both failure tests expect status 0, the same status DBUtils exits with on errors.
		assertEquals(0, p.waitFor());
		return out;
	}

	@Test
	public void importStoresStepsAndReplacesTheCase() throws Exception {
		// The quote checks that the id reaches SQL intact; importing it twice after another case
		// checks that a rerun replaces only its own case instead of appending.
		String caseId = "c'1";
		String[] args = { "--mysql", DB, "--caseid", caseId, "--xml", XML };
		parseXML.main(new String[] { "--mysql", DB, "--caseid", "other", "--xml", XML });
		parseXML.main(args);
		parseXML.main(args);
		assertEquals(Arrays.asList(
				"1|POST|" + b64("http://shop.example.com/login.php") + "|"
						+ b64("http://shop.example.com/index.php") + "|" + b64("{\"ok\":true}"),
				"2|GET|" + b64("http://shop.example.com/search.php?q=xml") + "|null|" + b64("结果"),
				"3|GET|" + b64("http://localhost/cart") + "|null|" + b64("[]")),
				rows("select StepId, Method, Url, Refer, RetData from autorunscript where CaseId=? order by Id", caseId));
		// Joining on script id, step and case ties each parameter to its step; names stay plain
		// while values are Base64.
		assertEquals(Arrays.asList("1|POST|PostData|user|" + b64("张三"),
				"1|POST|PostData|pass|" + b64("a'b"), "2|GET|GetData|q|" + b64("xml")),
				rows("select f.StepId, f.Method, ParameterType, ParameterName, ParameterValue from scriptpostdatafield f"
						+ " join autorunscript s on s.Id = f.ScriptId and s.StepId = f.StepId and s.CaseId = f.CaseId"
						+ " where f.CaseId=? order by f.Id", caseId));
		assertEquals(Arrays.asList("3"), rows("select count(*) from autorunscript where CaseId=?", "other"));
	}

	@Test
	public void wrongArgumentCountPrintsUsage() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			// Two arguments instead of six; calling main in-process relies on this path returning
			// without System.exit.
			parseXML.main(new String[] { "--xml", XML });
		} finally {
			System.setOut(old);
		}
		String out = buf.toString("UTF-8");
		assertTrue(out, out.contains("Usage1:") && out.contains("Usage2:"));
	}

	@Test
	public void missingFileStopsBeforeTheDatabase() throws Exception {
		String out = runChild("--mysql", "u:p@localhost:1/none", "--caseid", "1", "--xml", "no/such.xml");
		// Only this message appears, so the file check runs before any connection to port 1.
		assertEquals("文件no/such.xml不存在!!", out.trim());
	}

	@Test
	public void wrongPasswordStopsTheImport() throws Exception {
		// Swaps the password segment, so u:p@h:3306/d becomes u:wrong@h:3306/d; the driver's
		// Access denied text arrives through the stack trace on the merged stderr.
		String out = runChild("--mysql", DB.replaceFirst(":[^@]*@", ":wrong@"), "--caseid", "bad", "--xml", XML);
		assertTrue(out, out.contains("Access denied"));
	}

	@Test
	public void staticFilesAreFilteredAndTextKept() {
		parseXML pxl = new parseXML();
		// A .js URL matches even with a query string, while .php, .jsp with a query, and .json do
		// not.
		assertTrue(parseXML.isHave(pxl.extArray, "http://a.cn/app.js?v=1"));
		assertFalse(parseXML.isHave(pxl.extArray, "http://a.cn/login.php"));
		assertFalse(parseXML.isHave(pxl.extArray, "http://a.cn/list.jsp?id=1"));
		assertFalse(parseXML.isHave(pxl.extArray, "http://a.cn/data.json"));
		assertEquals("张三", pxl.transferGBKToUTF8("张三"));
	}
}
