package de.draneno.iarbeitsauftrag;

import android.content.Context;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.Section;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Holds one writer and document at a time; initPDF must run before the draw methods, which use
 * these fields. When initPDF can't create the output file, the writer stays null and the draw
 * methods write nothing.
 */
public class PDFGenerator {

	/**
	 * The fonts are static, so every instance and every document share them.
	 */
	private static com.itextpdf.text.Font stdFont = new com.itextpdf.text.Font(
			com.itextpdf.text.Font.FontFamily.HELVETICA, 10, Font.NORMAL);
	private static com.itextpdf.text.Font headerFont = new com.itextpdf.text.Font(
			com.itextpdf.text.Font.FontFamily.HELVETICA, 14.5f, Font.NORMAL);
	private static com.itextpdf.text.Font headerFontSmall = new com.itextpdf.text.Font(
			com.itextpdf.text.Font.FontFamily.HELVETICA, 10, Font.NORMAL);;
	private static com.itextpdf.text.Font smallFont = new com.itextpdf.text.Font(
			com.itextpdf.text.Font.FontFamily.HELVETICA, 8, Font.NORMAL);;

	PdfWriter writer;
	Document document;

	/**
	 * LogoFile is "" when no Logo.png exists; drawTableRowToPDF checks for that before adding the
	 * logo.
	 */
	String LogoFile;
	String SigFile;

	public void genPDF(Context context, String Text, int BilderCount) {
		FileOutputStream out = null;
		try {

			String targetPdf = context.getExternalFilesDir(null) + "/" + Text
					+ ".pdf";

			document = new Document();

			out = new FileOutputStream(targetPdf);
			writer = PdfWriter.getInstance(document, out);

			document.open();

			addMetaData(document, Text);

			// Auftrag0.jpg is required: if it is missing, the exception skips every remaining
			// image and the close call, and only the finally block releases the stream.
			Image image1 = Image.getInstance(context.getExternalFilesDir(null)
					+ "/Auftrag0.jpg");

			image1.scalePercent(65f);

			document.add(image1);

			// Pages after the first come from Auftrag1.jpg to Auftrag(BilderCount-1).jpg; with
			// BilderCount 3 that is Auftrag1 and Auftrag2. Missing files are skipped without a
			// blank page.
			for (int i = 1; i < BilderCount; i++) {

				File imgFile;
				imgFile = new File(context.getExternalFilesDir(null), "Auftrag"
						+ i + ".jpg");

				if (imgFile.exists()) {

					document.newPage();

					Image image2 = Image.getInstance(context
							.getExternalFilesDir(null) + "/Auftrag" + i + ".jpg");

					image2.scalePercent(65f);

					document.add(image2);

				}

			}

			document.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Releases the file also when a failed image left the document open.
			try {
				if (out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public Document initPDF(Context context, String Text, String Header) {

		String targetPdf = context.getExternalFilesDir(null) + "/" + Text
				+ "_new.pdf";
		// The signature path is only recorded here, for example ".../A17_SIG.png" for Text "A17";
		// addSignatur loads it later.
		SigFile = context.getExternalFilesDir(null) + "/" + Text
				+ "_SIG.png";
		File imgFile = new File(context.getExternalFilesDir(null), "Logo.png");
		if (imgFile.exists()) {
			LogoFile = context.getExternalFilesDir(null) + "/" + "Logo.png";
		} else {
			LogoFile = "";
		}

		// Document anlegen
		document = new Document();
		// Reset so that a failure to create the file leaves writer null, which the draw methods
		// check before returning a position.
		writer = null;
		try {
			writer = PdfWriter.getInstance(document, new FileOutputStream(
					targetPdf));
			
			// Header anlegen
			TableHeader event = new TableHeader();
			event.setHeader(Header);
			// The page event must be set before document.open, so that onOpenDocument creates the
			// page-count template.
			writer.setPageEvent(event);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		
		document.setPageSize(PageSize.A4);
		// The bottom margin of 30 leaves room for the header table, which onEndPage draws between
		// y 7 and y 27.
		document.setMargins(15, 15, 30, 30);
		document.open();
		addMetaData(document, Text);
		return document;
	}

	// iText Allgemeines
	private static void addMetaData(Document document, String Text) {
		document.addTitle("Auftrag");
		document.addSubject(Text);
		document.addKeywords("");
		document.addAuthor("Draneno");
		document.addCreator("Arbeitsauftrag");
	}

	// Text in PDF -1
	public float drawTextToPDF(String text, String formatting) {
		try {
			Chunk textAsChunk = new Chunk(text, stdFont);
			Paragraph Ptext = new Paragraph();
			if (formatting.equals("center")) {
				Ptext.setAlignment(Paragraph.ALIGN_CENTER);
			}
			Ptext.add(textAsChunk);
			document.add(Ptext);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		// Returns the current y position, measured from the page bottom, so the caller can decide
		// when to start a new page; it returns 0 when there is no writer.
		return writer == null ? 0 : writer.getVerticalPosition(false);
	}

	// Table in PDF -3
	public float drawTableRowToPDF(Section subCatPart, String[] tableRow,
			int[] hSize, String type) {
		// The column count comes from hSize; tableRow supplies the cells row by row across those
		// columns.
		PdfPTable table = new PdfPTable(hSize.length);
		PdfPCell cell = null;
		try {
			table.setWidths(hSize);
			table.setWidthPercentage(100);
			table.setSpacingBefore(5f);
			table.setSpacingAfter(5f);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		for (int i = 0; i < tableRow.length; i++) {
			// In "Adressen" rows, the third cell stacks the logo, if there is one, above the
			// right-aligned address text.
			if (i == 2 && type.equals("Adressen")) {
				// Table in PDF - Adressen
				cell = null;
				try {
					cell = new PdfPCell();
					if (!LogoFile.equals("")) {
						cell.addElement(Image.getInstance(LogoFile));
					}
				} catch (BadElementException e) {
					e.printStackTrace();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The address text is added even when the logo could not be read.
				Paragraph P = new Paragraph(tableRow[i], stdFont);
				P.setAlignment(Element.ALIGN_RIGHT);
				P.setLeading(10f);
				cell.addElement(P);
			} else{
				
				// "Messwerte" rows use the small font and tight padding, and cells that isNumeric
				// accepts are right-aligned.
				if (type.equals("Messwerte")) {
					// Table in PDF - Messwerte
					cell = new PdfPCell(new Phrase(
							tableRow[i], smallFont));
					if (isNumeric(tableRow[i])){
						cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
					}else{
						cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
					}
					cell.setPadding(1f);
				}else{
					// Tabelle Allgemein
					cell = new PdfPCell(new Phrase(
							tableRow[i], stdFont));	
					cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
				}
			}
			table.addCell(cell);
		}
		// When the table breaks across pages, iText repeats its first row at the top of each new
		// page.
		if (type.equals("Positionen") || type.equals("Zeiten")) {
			// Table in Table - Positionen u. Zeiten
			table.setHeaderRows(1); //Kopfzeile auf neuer Seite mit ausgeben	
		}
		
		try {
			document.add(table);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		
		return writer == null ? 0 : writer.getVerticalPosition(false);
	}

	public boolean isNumeric(String str)
	{
		// Matches "12,5", "-3" and ",5", but not "12.5", "1," or "".
		return str != null && str.matches("[-+]?\\d*,?\\d+");  //match a number with optional sign and decimal comma
	}
	
	public void addSignatur() {
		Image image = null;
		try {
			// SigFile is set only by initPDF, so initPDF must run first.
			image = Image.getInstance(SigFile);
			image.scalePercent(30f);
		} catch (BadElementException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			// A signature that could not be loaded is left out.
			if (image != null) document.add(image);
		} catch (DocumentException e) {
			e.printStackTrace();
		}

	}

	public void addnewPage() {
		document.newPage();
	}

	// Ausgabe Gesamtseitenzahlen im PDF Header
	class TableHeader extends PdfPageEventHelper {
		String header;
		PdfTemplate total;

		public void setHeader(String header) {
			this.header = header;
		}

		public void onOpenDocument(PdfWriter writer, Document document) {
			// The 30×20 template is placed in every page header and is only filled in when the
			// document closes.
			total = writer.getDirectContent().createTemplate(30, 20);
		}

		// Header erstellen
		public void onEndPage(PdfWriter writer, Document document) {
			PdfPTable table = new PdfPTable(3);
			try {
				// Over 527 points, the 24:24:2 widths give 252.96, 252.96 and 21.08 points.
				table.setWidths(new int[] { 24, 24, 2 });
				table.setTotalWidth(527);
				table.setLockedWidth(true);
				// Header Text
				PdfPCell cell = new PdfPCell(new Phrase(header,
						headerFontSmall));
				cell.setFixedHeight(20);
				cell.setBorder(Rectangle.TOP);
				table.addCell(cell);
				// Template zeile
				cell = new PdfPCell(new Phrase(String.format("Seite %d von",
						writer.getPageNumber()), headerFontSmall));
				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cell.setFixedHeight(20);
				cell.setBorder(Rectangle.TOP);
				table.addCell(cell);

				// Gesamtseitenanzahl
				PdfPCell cell2 = new PdfPCell(Image.getInstance(total));
				cell2.setPadding(0);
				cell2.setFixedHeight(20);
				cell2.setBorder(Rectangle.TOP);
				table.addCell(cell2);
				// Writes all rows with the top-left corner at x 34, y 27 from the page bottom,
				// below the bottom margin.
				table.writeSelectedRows(0, -1, 34, 27, writer.getDirectContent());
			} catch (DocumentException de) {
				// onEndPage cannot throw checked exceptions, so the DocumentException is wrapped
				// in iText's unchecked ExceptionConverter.
				throw new ExceptionConverter(de);
			}
		}

		public void onCloseDocument(PdfWriter writer, Document document) {
			// Template ausfüllen
			ColumnText.showTextAligned(total, Element.ALIGN_LEFT, new Phrase(
					String.valueOf(writer.getPageNumber()), headerFont), 2,
					3, 0);
		}
	}

}
