/*
 * Carries the state of one conversion: the document uri, its MIME type, an optional local source
 * path and whether that source is deleted afterwards. It also works out the path of the converted
 * xls or xlt file.
 */
package com.gallania.googleapi;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class DocGoogleApiInfos {
	// official mimetypes
	public static final String MIME_TYPE_XLS = "application/vnd.ms-excel";
	public static final String MIME_TYPE_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

	private Uri uri;
	private String originalType;

	/**
	 * File to convert (usually phone local file and deleted after being
	 * converted)
	 */
	private String srcFileToConvert;

	private boolean deleteSrcFileAfterConvertion;

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public String getOriginalType() {
		return originalType;
	}

	public void setOriginalType(String originalType) {
		this.originalType = originalType;
	}

	public String getSrcFileToConvert() {
		return srcFileToConvert;
	}

	public boolean isDeleteSrcFileAfterConvertion() {
		return deleteSrcFileAfterConvertion;
	}

	public void setSrcFileToConvert(String filename) {
		this.srcFileToConvert = filename;
	}

	/**
	 * With a source path, .xlsx and .xltx are replaced in all-lower or all-upper case;
	 * StringUtils.replace changes every occurrence, not only the ending. Book.XLSX becomes
	 * Book.xls, while a path without these extensions maps to itself, so the download overwrites
	 * the source. Without a source path, a new temporary file with prefix E-cell and suffix .xls
	 * is created in appFolder.
	 */
	public File buildConvertedFile(File appFolder) throws IOException {
		File file;

		if (StringUtils.isNotBlank(srcFileToConvert)) {
			String filename = srcFileToConvert;
			filename = StringUtils.replace(filename, ".xlsx", ".xls");
			filename = StringUtils.replace(filename, ".XLSX", ".xls");
			filename = StringUtils.replace(filename, ".XLTX", ".xlt");
			filename = StringUtils.replace(filename, ".xltx", ".xlt");
			file = new File(filename);
		} else {
			file = File.createTempFile("E-cell", ".xls", appFolder);
		}

		return file;
	}

	public void setDeleteSrcFileAfterConvertion(boolean deleteSrcFileAfterConvertion) {
		this.deleteSrcFileAfterConvertion = deleteSrcFileAfterConvertion;
	}

}
