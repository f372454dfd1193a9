/*
 * Finds bracketed tags in message text and turns each into an annotation object, keeping the order
 * in which the tags appear. One regular expression finds each tag and its content. The tag name
 * then picks a parser, and each parser appends its results to the same list. Iframe tags keep
 * their raw URL, and URL tags split into an optional name and an href. Image tags look up a
 * gai_file record, and each of its attachments becomes its own annotation.
 */
package kd.qmc.pqt.core.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.qmc.pqt.core.model.agent.BaseAnnotation;
import kd.qmc.pqt.core.model.agent.annotations.IframeAnnotation;
import kd.qmc.pqt.core.model.agent.annotations.ImageAnnotation;
import kd.qmc.pqt.core.model.agent.annotations.UrlAnnotation;

import org.apache.commons.lang3.StringUtils;

public class AnnotationService {

	public static List<BaseAnnotation> parseMessageAnnotations(String contentTag) {
		List<BaseAnnotation> annotations = new ArrayList<>();
		if (StringUtils.isNotEmpty(contentTag)) {
			// The \1 backreference means a closing tag must match its opening tag. The lazy group
			// stops at the first such closing tag, and because "." does not match line breaks,
			// content spanning lines is not captured; for example
			// "[gaiurl]x[/gaiurl][gaiimg]5[/gaiimg]" yields two matches in that order.
			String regex = "\\[(gaiiframe|gaiurl|gaiimg)](.*?)\\[/\\1]";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(contentTag);
			while (matcher.find()) {
				String tag = matcher.group(1);
				String tagContent = matcher.group(2);
				if ("gaiiframe".equals(tag)) {
					parseIframe(annotations, tagContent, tag);
				} else if ("gaiurl".equals(tag)) {
					parseUrl(annotations, tagContent, tag);
				} else if ("gaiimg".equals(tag)) {
					parseImage(annotations, tagContent, tag);
				}
			}
		}
		return annotations;
	}

	private static void parseImage(List<BaseAnnotation> annotations, String tagContent, String tag) {
		if (StringUtils.isNotEmpty(tagContent)) {
			String fileType = null;
			// Image content must be a numeric file id, because any other text makes Long.parseLong
			// throw and stops the whole parse.
			long fileId = Long.parseLong(tagContent);
			QFilter[] filters = { new QFilter("id", "in", fileId) };
			// At most one row is read, and fileType stays null when no gai_file row has this id.
			try (DataSet dataSet = QueryServiceHelper.queryDataSet("loadEightStepFileData_gai_file", "gai_file",
					"filetype", filters, null, 1)) {
				if (dataSet.hasNext()) {
					Row row = dataSet.next();
					fileType = row.getString(0);
				}
			}
			List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("gai_file",
					Long.valueOf(fileId), "attachmentpanelap");
			// One annotation is added per attachment, all sharing the tag content as both id and
			// file id, so a file with no attachments adds nothing.
			for (Map<String, Object> attachment : attachments) {
				ImageAnnotation imageAnnotation = new ImageAnnotation();
				imageAnnotation.setGaitag(tag);
				imageAnnotation.setId(tagContent);
				imageAnnotation.setFileType(fileType);
				imageAnnotation.setFildId(tagContent);
				imageAnnotation.setName((String) attachment.get("name"));
				imageAnnotation.setFileUrl((String) attachment.get("url"));
				imageAnnotation.setFileSize((Long) attachment.get("size"));
				imageAnnotation.setPreviewUrl((String) attachment.get("previewurl"));
				annotations.add(imageAnnotation);
			}
		}
	}

	private static void parseIframe(List<BaseAnnotation> annotations, String tagContent, String tag) {
		if (StringUtils.isNotEmpty(tagContent)) {
			IframeAnnotation iFrameAnnotation = new IframeAnnotation();
			iFrameAnnotation.setGaitag(tag);
			iFrameAnnotation.setUrl(tagContent);
			annotations.add(iFrameAnnotation);
		}
	}

	private static void parseUrl(List<BaseAnnotation> annotations, String tagContent, String tag) {
		// Only the first name/href pair is used, and the name group is optional, so
		// "<urlhref>h</urlhref>" gives a null urlname and href "h".
		String urlRegex = "(?:<urlname>(.*?)</urlname>)?<urlhref>(.*?)</urlhref>";
		Pattern urlPattern = Pattern.compile(urlRegex);
		Matcher urlMatcher = urlPattern.matcher(tagContent);
		if (urlMatcher.find()) {
			String urlname = urlMatcher.group(1);
			String urlhref = urlMatcher.group(2);
			UrlAnnotation urlAnnotation = new UrlAnnotation();
			urlAnnotation.setGaitag(tag);
			urlAnnotation.setUrlname(urlname);
			urlAnnotation.setUrlhref(urlhref);
			annotations.add(urlAnnotation);
		}
	}
}
