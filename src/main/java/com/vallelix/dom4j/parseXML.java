package com.vallelix.dom4j;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class parseXML {

	String[] extArray = { ".css", ".js", ".ico", ".gif", ".jpg", ".jpeg",
			".cab", ".css?", ".js?", ".ico?", ".gif?", ".jpg?", ".jpeg?",
			".cab?" };

	// 判断字符串是否以数组中任意一个字符串结尾（以?结尾的项可出现在任意位置）
	public static boolean isHave(String[] strs, String s) {
		// Only the array entries are lowercased; s is searched as given.
		boolean ret = false;
		for (int i = 0; i < strs.length; i++) {
			String str = strs[i].toLowerCase();
			if (s.endsWith(str) || (str.endsWith("?") && s.indexOf(str) >= 0)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	// 转义SQL字符串字面量中的反斜杠和单引号
	private static String escapeSql(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes get their backslash, so the added escapes are not
		// doubled again. For example, a\b'c becomes a\\b\'c, and null stays null.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * GBK转换成UTF8
	 * 
	 * @param input
	 * @return
	 */
	public String transferGBKToUTF8(String input) {
		String isoStr = null;
		String utf8Str = null;
		try {
			isoStr = new String(input.getBytes("UTF-8"), "ISO-8859-1");
			utf8Str = new String(isoStr.getBytes("ISO-8859-1"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return utf8Str;
	}

	/**
	 * 解析XML文件并插到MySql数据库中
	 */
	public void doParseXMLIntoMysql(String dbInfo, String caseId,
			String xmlPath) {

		String user = null;
		String passwd = null;
		String host = null;
		String port = null;
		String db = null;
		try {
			// dbInfo must look like user:passwd@host:port/db, for example
			// root:pw@localhost:3306/test. A missing separator throws
			// ArrayIndexOutOfBoundsException here, and nothing in this method catches it.
			user = dbInfo.split("@")[0].split(":")[0];
			passwd = dbInfo.split("@")[0].split(":")[1];
			host = dbInfo.split("@")[1].split("/")[0].split(":")[0];
			port = dbInfo.split("@")[1].split("/")[0].split(":")[1];
			db = dbInfo.split("@")[1].split("/")[1];
			if (user == null || passwd == null || host == null
					|| port == null || db == null) {
				System.out.println("mysql信息有误:" + "\nuser:" + user + "\n"
						+ "passwd:" + passwd + "\n" + "host:" + host + "\n"
						+ "port:" + port + "\n" + "db:" + db);
				System.exit(0);
			}

			DBUtils dbutil = new DBUtils(user, passwd, host, port, db);

			Connection conn = dbutil.getConnection();
			String safeCaseId = escapeSql(caseId);
			// 建表
			String sql = "CREATE TABLE IF NOT EXISTS `autorunscript` (`Id` int(11) NOT NULL AUTO_INCREMENT,`StepId` int(11) DEFAULT NULL,`CaseId` varchar(30) DEFAULT NULL,`Method` varchar(10) DEFAULT NULL,`Url` text DEFAULT NULL,`Refer` text DEFAULT NULL,`RetData` longtext DEFAULT NULL,PRIMARY KEY (`Id`)) DEFAULT CHARSET=utf8;";
			dbutil.executeSql(conn, sql);

			sql = "CREATE TABLE IF NOT EXISTS `scriptpostdatafield` (`Id` int(11) NOT NULL AUTO_INCREMENT,`ScriptId` int(11) DEFAULT NULL,`StepId` int(11) DEFAULT NULL,`CaseId` varchar(30) DEFAULT NULL,`Method` varchar(10) DEFAULT NULL,`ParameterType` varchar(30) DEFAULT NULL,`ParameterName` text,`ParameterValue` mediumtext,PRIMARY KEY (`Id`)) DEFAULT CHARSET=utf8;";
			dbutil.executeSql(conn, sql);

			File file = new File(xmlPath);
			SAXReader reader = new SAXReader();
			// External entities and external DTD loading are turned off, so reading the file does
			// not fetch outside resources.
			reader.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			reader.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			reader.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			Document document = reader.read(file);

			// The old rows for this case are removed once the XML has been read, so running the same
			// case again replaces its data instead of adding to it, and an unreadable file deletes
			// nothing. Only autorunscript and scriptpostdatafield are created here, so
			// scriptparameterbind and autorunhistory must already exist.
			sql = "delete from autorunscript where CaseId ='" + safeCaseId + "';";
			dbutil.executeSql(conn, sql);
			sql = "delete from scriptpostdatafield where CaseId ='" + safeCaseId
					+ "';";
			dbutil.executeSql(conn, sql);
			sql = "delete from scriptparameterbind where CaseId ='" + safeCaseId
					+ "';";
			dbutil.executeSql(conn, sql);
			sql = "delete from autorunhistory where CaseId ='" + safeCaseId + "';";
			dbutil.executeSql(conn, sql);

			// 得到 root
			Element root = document.getRootElement();

			List listEntry = root.elements("entry");

			// 获取所有的entry节点
			int i = 0;
			Iterator it = listEntry.iterator();
			while (it.hasNext()) {
				Element el = (Element) it.next();

				// Every entry must have method and URL attributes, plus request and
				// response/content elements. A missing one throws NullPointerException.
				String method = el.attribute("method").getValue();
				String url = el.attribute("URL").getValue();
				Element postData = el.element("request").element("postData");
				Element getData = el.element("request").element("queryString");
				Element Text = el.element("response").element("content")
						.element("text");
				Element headers = el.element("request").element("headers");

				String urlEncode = null;
				String textEncode = null;
				String referEncode = null;

				// 过滤掉无数据的请求和静态文件请求包；
				if ((postData == null && getData == null && Text == null)
						|| (isHave(extArray, url))) {
					continue;
				}
				urlEncode = Base64.getBase64(url);
				if (Text != null) {
					textEncode = Base64.getBase64(Text.getTextTrim());
				}
				if (headers != null) {
					List param = headers.elements("header");
					Iterator it2 = param.iterator();
					while (it2.hasNext()) {
						Element elm = (Element) it2.next();
						// If there are several Referer headers, the last one wins. With no
						// Referer, referEncode stays null and the insert stores the text null.
						if ("Referer".equals(elm.attributeValue("name"))) {
							referEncode = Base64.getBase64(elm.getTextTrim());
						}
					}
				}

				// StepId counts only the entries that pass the filter, starting at 1, so the steps
				// stay contiguous even when entries are skipped.
				i++;
				int StepId = i;
				String safeMethod = escapeSql(method);

				sql = "INSERT INTO `"
						+ db
						+ "`.`autorunscript`"
						+ "(`StepId`, `CaseId`, `Method`, `Url`, `Refer`, `RetData`) "
						+ "VALUES (" + StepId + ",'" + safeCaseId + "','" + safeMethod
						+ "','" + urlEncode + "','" + referEncode + "','"
						+ textEncode + "');";

				dbutil.executeSql(conn, sql);

				// The script row is found again by case id and step id. This pair is unique only
				// because the delete steps above cleared this case first. If no row is found,
				// ScriptId stays 0.
				sql = "select Id from `" + db + "`.`autorunscript`"
						+ " where caseid='" + safeCaseId + "' and stepid=" + StepId
						+ ";";

				int ScriptId = 0;
				try {
					ResultSet rs = conn.createStatement().executeQuery(sql);
					if (rs.next()) {
						ScriptId = rs.getInt(1);
					}
					rs.getStatement().close();
				} catch (SQLException e) {
					e.printStackTrace();
					System.exit(0);
				}

				if (postData != null) {
					List param = postData.elements("parameter");
					Iterator it2 = param.iterator();
					while (it2.hasNext()) {
						Element elm = (Element) it2.next();
						sql = "INSERT INTO `"
								+ db
								+ "`.`scriptpostdatafield`"
								+ "(`ScriptId`, `StepId`, `CaseId`, `Method`, `ParameterType`, `ParameterName`, `ParameterValue`)"
								+ "VALUES (" + ScriptId + "," + StepId + ",'"
								+ safeCaseId + "','" + safeMethod + "','" + "PostData"
								+ "','" + escapeSql(elm.attributeValue("name")) + "','"
								+ Base64.getBase64(elm.getTextTrim()) + "');";
						dbutil.executeSql(conn, sql);
					}
				}
				// Query parameters go into the same table as post parameters, told apart by
				// ParameterType GetData.
				if (getData != null) {
					List param = getData.elements("parameter");
					Iterator it2 = param.iterator();
					while (it2.hasNext()) {
						Element elm = (Element) it2.next();
						sql = "INSERT INTO `"
								+ db
								+ "`.`scriptpostdatafield`"
								+ "(`ScriptId`, `StepId`, `CaseId`, `Method`, `ParameterType`, `parameterName`, `parameterValue`)"
								+ "VALUES (" + ScriptId + "," + StepId + ",'"
								+ safeCaseId + "','" + safeMethod + "','" + "GetData"
								+ "','" + escapeSql(elm.attributeValue("name")) + "','"
								+ Base64.getBase64(elm.getTextTrim()) + "');";
						dbutil.executeSql(conn, sql);
					}

				}

			}
			dbutil.closeConn(conn);
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 程序入口
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Exactly six arguments are needed, in the order --mysql, --caseid, --xml. Six arguments
		// in any other order do nothing and print no usage.
		if (args.length == 6) {
			if (args[0].equals("--mysql") && args[2].equals("--caseid")
					&& args[4].equals("--xml")) {
				String dbInfo = args[1];
				String caseid = args[3];
				String xmlPath = args[5];

				// A missing file is reported before any table is created or any row is deleted.
				File file = new File(xmlPath);
				if (!file.exists()) {
					System.out.println("文件" + xmlPath + "不存在!!");
					System.exit(0);
				}

				parseXML pxl = new parseXML();
				pxl.doParseXMLIntoMysql(dbInfo, caseid, xmlPath);
			}
		} else {
			System.out.println("Usage1: java -jar parseXML.jar --xml XML路径");
			System.out
					.println("Usage2: java -jar parseXML.jar --mysql user:passwd@host:port/db --caseid 波次号  --xml XML路径");
		}

	}
}
