package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the API's resume conversion service: the resume JSON the resume builder sends
 * (ContactInfo, Objective, Skill, WorkExperiences, EducationalExperiences, References) as an HTML
 * page (previewResume) or a PDF made with PDFBox (convertResumeToFile), and the text of an uploaded
 * resume file (convertResumeToText: PDF, Word .docx, HTML or RTF, plain text, and the text runs of
 * an old binary Word file).
 */
public class ResumeConverter {

	/** The resume as lines, each {kind, text}; kind is name, contact, heading, title or text. */
	static List<String[]> lines(JSONObject resume) {
		List<String[]> lines = new ArrayList<String[]>();
		JSONObject contact = resume.optJSONObject("ContactInfo");
		if (contact != null) {
			add(lines, "name", join(" ", contact.optString("fname"), contact.optString("lname")));
			add(lines, "contact", join(" | ", contact.optString("address"), contact.optString("phone"), contact.optString("email")));
		}
		section(lines, "Objective", resume.optString("Objective"));
		JSONArray work = resume.optJSONArray("WorkExperiences");
		if (work != null && work.length() > 0) {
			add(lines, "heading", "Work Experience");
			for (int i = 0; i < work.length(); i++) {
				JSONObject w = work.optJSONObject(i);
				add(lines, "title", join(", ", w.optString("job_title"), w.optString("company_name")));
				add(lines, "text", dates(w));
				add(lines, "text", w.optString("description"));
			}
		}
		JSONArray education = resume.optJSONArray("EducationalExperiences");
		if (education != null && education.length() > 0) {
			add(lines, "heading", "Education");
			for (int i = 0; i < education.length(); i++) {
				JSONObject e = education.optJSONObject(i);
				add(lines, "title", join(", ", e.optString("degree"), e.optString("institution")));
				add(lines, "text", dates(e));
				add(lines, "text", e.optString("description"));
			}
		}
		section(lines, "Skills", resume.optString("Skill"));
		JSONArray references = resume.optJSONArray("References");
		if (references != null && references.length() > 0) {
			add(lines, "heading", "References");
			for (int i = 0; i < references.length(); i++) {
				JSONObject r = references.optJSONObject(i);
				add(lines, "title", join(", ", r.optString("name"), r.optString("title"), r.optString("organization")));
				add(lines, "text", r.optString("contact"));
			}
		}
		return lines;
	}

	/**
	 * A job's or school's start and end as a resume shows them, like "September 2019 - Present": the
	 * app sends the dates as it stores them, with epoch 0 as the end of a current one.
	 */
	private static String dates(JSONObject entry) {
		SimpleDateFormat sent = new SimpleDateFormat("yyyy-MM-dd,  hh:mm:ssa zzz", Locale.ENGLISH);
		String[] dates = { entry.optString("start_date"), entry.optString("end_date") };
		for (int i = 0; i < dates.length; i++) {
			try {
				Date date = sent.parse(dates[i]);
				dates[i] = date.getTime() == 0 ? "Present" : new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(date);
			} catch (ParseException e) {
				// Not a date as the app sends it: shown as it came.
			}
		}
		return join(" - ", dates);
	}

	private static void section(List<String[]> lines, String heading, String text) {
		if (text.trim().length() > 0) {
			add(lines, "heading", heading);
			add(lines, "text", text);
		}
	}

	private static void add(List<String[]> lines, String kind, String text) {
		if (text.trim().length() > 0) {
			lines.add(new String[] { kind, text.trim() });
		}
	}

	private static String join(String separator, String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (part.trim().length() > 0) {
				sb.append(sb.length() > 0 ? separator : "").append(part.trim());
			}
		}
		return sb.toString();
	}

	public static String toHtml(JSONObject resume) {
		StringBuilder html = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"/><style>"
				+ "body{font-family:sans-serif;margin:16px} h1{margin-bottom:0} .contact{color:#555}"
				+ " h2{border-bottom:1px solid #999;font-size:1.1em} h3{font-size:1em;margin-bottom:0}</style></head><body>\n");
		String[] tags = { "name", "h1", "contact", "p class=\"contact\"", "heading", "h2", "title", "h3", "text", "p" };
		for (String[] line : lines(resume)) {
			for (int i = 0; i < tags.length; i += 2) {
				if (tags[i].equals(line[0])) {
					String close = tags[i + 1].split(" ")[0];
					html.append('<').append(tags[i + 1]).append('>')
							.append(StubServers.escapeMarkup(line[1]).replace("\n", "<br/>"))
							.append("</").append(close).append(">\n");
				}
			}
		}
		return html.append("</body></html>\n").toString();
	}

	public static byte[] toPdf(JSONObject resume) throws IOException {
		PDDocument document = new PDDocument();
		PDType1Font regular = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
		PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
		float margin = 54, width = PDRectangle.LETTER.getWidth() - 2 * margin;
		float y = 0;
		PDPageContentStream stream = null;
		for (String[] line : lines(resume)) {
			PDType1Font font = line[0].equals("text") || line[0].equals("contact") ? regular : bold;
			float size = line[0].equals("name") ? 20 : line[0].equals("heading") ? 14 : line[0].equals("title") ? 11.5f : 10.5f;
			float leading = size * 1.4f;
			float before = line[0].equals("heading") ? 10 : 0;
			for (String paragraph : line[1].split("\n")) {
				for (String text : wrap(latin1(paragraph), font, size, width)) {
					if (stream == null || y - before - leading < margin) {
						if (stream != null) {
							stream.close();
						}
						PDPage page = new PDPage(PDRectangle.LETTER);
						document.addPage(page);
						stream = new PDPageContentStream(document, page);
						y = PDRectangle.LETTER.getHeight() - margin;
					}
					y -= before + leading;
					before = 0;
					stream.beginText();
					stream.setFont(font, size);
					stream.newLineAtOffset(margin, y);
					stream.showText(text);
					stream.endText();
				}
			}
		}
		if (stream == null) {
			document.addPage(new PDPage(PDRectangle.LETTER));
		} else {
			stream.close();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		document.save(out);
		document.close();
		return out.toByteArray();
	}

	/** The characters the standard fonts can show; others become "?". */
	private static String latin1(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			sb.append(c == '\t' ? ' ' : (c >= 32 && c < 127) || (c >= 160 && c <= 255) ? c : '?');
		}
		return sb.toString();
	}

	private static List<String> wrap(String text, PDType1Font font, float size, float width) throws IOException {
		List<String> lines = new ArrayList<String>();
		String line = "";
		for (String word : text.split(" ")) {
			String candidate = line.length() == 0 ? word : line + " " + word;
			if (line.length() > 0 && font.getStringWidth(candidate) / 1000 * size > width) {
				lines.add(line);
				line = word;
			} else {
				line = candidate;
			}
		}
		lines.add(line);
		return lines;
	}

	public static String toText(byte[] file) throws IOException {
		String start = new String(file, 0, Math.min(file.length, 8), StandardCharsets.ISO_8859_1);
		if (start.startsWith("%PDF")) {
			PDDocument document = Loader.loadPDF(file);
			try {
				return new PDFTextStripper().getText(document).trim();
			} finally {
				document.close();
			}
		}
		if (start.startsWith("PK")) {
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file));
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (entry.getName().equals("word/document.xml")) {
					String xml = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
					return markupText(xml.replace("</w:p>", "\n").replace("<w:tab/>", "\t").replace("<w:br/>", "\n"));
				}
			}
			return "";
		}
		if (start.startsWith("\u00d0\u00cf\u0011\u00e0")) {
			// An old binary Word file: its runs of readable text.
			StringBuilder text = new StringBuilder();
			StringBuilder run = new StringBuilder();
			for (byte b : file) {
				char c = (char) (b & 0xff);
				if ((c >= 32 && c < 127) || c == '\r' || c == '\t') {
					run.append(c == '\r' ? '\n' : c);
				} else {
					if (run.toString().trim().length() >= 6) {
						text.append(run).append('\n');
					}
					run.setLength(0);
				}
			}
			return text.toString().trim();
		}
		String text;
		try {
			text = StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(file)).toString();
		} catch (CharacterCodingException e) {
			text = new String(file, StandardCharsets.ISO_8859_1);
		}
		if (text.startsWith("{\\rtf")) {
			return text.replaceAll("\\\\pard?(?![a-zA-Z]) ?", "\n").replaceAll("\\{\\\\(\\*|fonttbl|colortbl|stylesheet|info)([^{}]|\\{[^{}]*\\})*\\}", "").replaceAll("\\\\'([0-9a-fA-F]{2})", "")
					.replaceAll("\\\\[a-zA-Z]+-?\\d* ?", "").replaceAll("[{}]", "").trim();
		}
		if (text.toLowerCase().contains("<html")) {
			return markupText(text.replaceAll("(?is)<(script|style).*?</\\1>", "").replaceAll("(?i)<br\\s*/?>|</p>|</div>|</li>|</h\\d>", "\n"));
		}
		return text.trim();
	}

	private static String markupText(String markup) {
		return markup.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&nbsp;", " ").replace("&amp;", "&").replaceAll("[ \\t]*\\n[ \\t]*", "\n")
				.replaceAll("\\n{3,}", "\n\n").trim();
	}
}
