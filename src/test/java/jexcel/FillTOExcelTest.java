/*
 * Runs the fillTOExcel command-line tool end to end. Each test starts from a fresh jxl template in
 * a temporary folder and adds sheets and pictures to it. It then calls fill, which writes the JSON
 * data, runs main with the template, output and JSON paths, and reads the output workbook back.
 * The helpers share per-test state: the template stays open until fill writes and closes it, so
 * fill can run only once per test and all content must be added before it. Standard output is
 * captured around each main call so tests can check usage text and the printed output name.
 */
package jexcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import jxl.CellType;
import jxl.DateCell;
import jxl.Image;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.DateFormat;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableImage;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each test builds a template with jxl, runs fillTOExcel.main on it and reads the output back. */
public class FillTOExcelTest {
    /**
     * The rule gives each test its own folder, so fixed names such as template.xls and data.json
     * never clash between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File templateFile;
    private File outputFile;
    /**
     * Opened in newTemplate and closed by fill, so sheets and pictures can only be added before
     * fill runs.
     */
    private WritableWorkbook template;
    /**
     * Set only by fill, holding what main printed during that run.
     */
    private String stdout;

    @Before
    public void newTemplate() throws Exception {
        templateFile = new File(tmp.getRoot(), "template.xls");
        outputFile = new File(tmp.getRoot(), "output.xls");
        template = Workbook.createWorkbook(templateFile);
    }

    private WritableSheet sheet(String name, String... columnA) throws Exception {
        // The index equals the current sheet count, so sheets keep creation order: the first call
        // gives index 0, the second index 1.
        WritableSheet s = template.createSheet(name, template.getNumberOfSheets());
        // Column A is filled top-down, one row per argument; an empty string still makes a label
        // cell.
        for (int row = 0; row < columnA.length; ++row) {
            s.addCell(new Label(0, row, columnA[row]));
        }
        return s;
    }

    private File picture(String name, String format) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // A 4x4 RGB picture; ImageIO picks the encoder from the format argument, so "jpg" writes a
        // JPEG.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), format, f);
        return f;
    }

    private String main(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The finally block restores System.out even when main throws, which the missing-file test
        // relies on.
        System.setOut(new PrintStream(buf, true));
        try {
            fillTOExcel.main(args);
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    private Workbook fill(String json) throws Exception {
        // jxl only produces the template file on write, so this must come before main reads it.
        template.write();
        template.close();
        // newFile fails if the name already exists, which is another reason fill can run once per
        // test; the error test later reuses this data.json by path.
        File jsonFile = tmp.newFile("data.json");
        Files.write(jsonFile.toPath(), json.getBytes("UTF-8"));
        stdout = main(templateFile.getPath(), outputFile.getPath(), jsonFile.getPath());
        return Workbook.getWorkbook(outputFile);
    }

    private static String text(Sheet s) {
        StringBuilder sb = new StringBuilder();
        for (int row = 0; row < s.getRows(); ++row) {
            // Joins column A with commas and no trailing comma, so rows "Bob" and "end" give
            // "Bob,end".
            sb.append(s.getCell(0, row).getContents()).append(row + 1 < s.getRows() ? "," : "");
        }
        return sb.toString();
    }

    private static String gmt(DateCell cell, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        // Formatting in GMT keeps the expected strings independent of the machine's time zone.
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(cell.getDate());
    }

    @Test
    public void wrongArgumentCountPrintsUsageAndWritesNothing() throws Exception {
        // Only two arguments are passed, so main should print usage and write no output file.
        String out = main(templateFile.getPath(), outputFile.getPath());
        assertTrue(out.startsWith("java -jar fillToExcel.jar template_path output_path json_file"));
        assertTrue(out.contains("{{image|3|6}}"));
        assertFalse(outputFile.exists());
    }

    @Test
    public void fillsTextPlaceholdersInEverySheetKeepingFormat() throws Exception {
        WritableSheet one = sheet("one");
        WritableCellFormat bold = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD));
        one.addCell(new Label(0, 0, "{{name}} and {{city}}, {{name}}!", bold));
        sheet("two", "Dear {{name}}");
        // The Java literal gives JSON text with an escaped backslash, so the value is $1 \ Rome;
        // the test checks that the dollar sign and backslash are inserted literally and that both
        // {{name}} occurrences are replaced.
        Workbook out = fill("{\"name\":\"Bob\",\"city\":\"$1 \\\\ Rome\"}");
        assertEquals("Bob and $1 \\ Rome, Bob!", out.getSheet(0).getCell(0, 0).getContents());
        // 700 is jxl's bold weight, so this shows that the template's cell format survived the
        // fill.
        assertEquals(700, out.getSheet(0).getCell(0, 0).getCellFormat().getFont().getBoldWeight());
        assertEquals("Dear Bob", out.getSheet(1).getCell(0, 0).getContents());
    }

    @Test
    public void textRules_trimmedKeyMissingKeyNullAndWholeNumber() throws Exception {
        sheet("one", "{{ name }}|{{missing}}|{{gone}}", "{{count}}");
        // {{ name }} matches the trimmed key, while a missing key and a JSON null both become "-";
        // "42" stays a text label.
        Sheet s = fill("{\"name\":\"Bob\",\"gone\":null,\"count\":\"42\"}").getSheet(0);
        assertEquals("Bob|-|-", s.getCell(0, 0).getContents());
        assertEquals(CellType.LABEL, s.getCell(0, 1).getType());
        assertEquals("42", s.getCell(0, 1).getContents());
    }

    @Test
    public void typedValuesBecomeNumberAndDateCells() throws Exception {
        // The filled cell keeps the template's format, so the date cells are given a date format.
        WritableSheet t = sheet("one", "{{price}}");
        WritableCellFormat date = new WritableCellFormat(new DateFormat("yyyy-mm-dd hh:mm:ss"));
        t.addCell(new Label(0, 1, "{{day}}", date));
        t.addCell(new Label(0, 2, "{{at}}", date));
        // "3.50" should become a number cell of 3.5; the date-only and ISO timestamp strings
        // should become date cells.
        Sheet s = fill("{\"price\":\"3.50\",\"day\":\"2024-01-31\",\"at\":\"2024-05-06T07:08:09Z\"}").getSheet(0);
        assertEquals(3.5, ((NumberCell) s.getCell(0, 0)).getValue(), 0);
        assertEquals("2024-02-01", gmt((DateCell) s.getCell(0, 1), "yyyy-MM-dd"));
        assertEquals("2024-05-06 07:08:09", gmt((DateCell) s.getCell(0, 2), "yyyy-MM-dd HH:mm:ss"));
    }

    @Test
    public void imageCellGetsScaledPicture() throws Exception {
        File png = picture("pic.png", "png");
        // The placeholder sits in column 1, row 2 and asks for a size of 2 by 1.
        sheet("one").addCell(new Label(1, 2, "{{image|2|1}}"));
        Sheet out = fill("{\"image\":\"" + png.getPath() + "\"}").getSheet(0);
        assertEquals("", out.getCell(1, 2).getContents());
        assertEquals(1, out.getNumberOfImages());
        Image img = out.getDrawing(0);
        // The picture is anchored at its cell plus 0.01, giving 1.01 and 2.01; the size arguments
        // are scaled by 0.96, so 2 becomes 1.92 and 1 becomes 0.96, and the cell text is cleared.
        assertEquals(1.01, img.getColumn(), 0.005);
        assertEquals(2.01, img.getRow(), 0.005);
        assertEquals(1.92, img.getWidth(), 0.005);
        assertEquals(0.96, img.getHeight(), 0.005);
    }

    @Test
    public void imageRules_jpegReencodedBadFormatMessageAndMissingFile() throws Exception {
        File jpg = picture("photo.jpg", "jpg");
        sheet("one", "{{image|1|1}}", "{{image}}", "{{image_none|1|1}}", "{{image|wide|1}}");
        Sheet out = fill("{\"image\":\"" + jpg.getPath() + "\",\"image_none\":\"/no/such.png\"}").getSheet(0);
        // The JPEG should be written again as photo.png beside it. Only the first row gets a
        // picture. A bare {{image}} and a non-numeric width get the usage message, and a
        // nonexistent file leaves the cell empty.
        assertTrue(new File(tmp.getRoot(), "photo.png").length() > 0);
        assertEquals(1, out.getNumberOfImages());
        assertEquals(0.01, out.getDrawing(0).getRow(), 0.005);
        assertEquals("bad image format or isn't *.png file, please use {{image|1.5|1.2}}", out.getCell(0, 1).getContents());
        assertEquals("", out.getCell(0, 2).getContents());
        assertEquals(out.getCell(0, 1).getContents(), out.getCell(0, 3).getContents());
    }

    @Test
    public void errors_missingJsonOrTemplateStopsBeforeWritingOutput() throws Exception {
        sheet("one", "{{name}}");
        // The first fill creates data.json; the output is deleted so that the final check shows
        // the failing runs wrote nothing.
        fill("{}");
        outputFile.delete();
        File json = new File(tmp.getRoot(), "data.json");
        assertThrows(FileNotFoundException.class, () -> main(templateFile.getPath(), outputFile.getPath(), "no.json"));
        assertThrows(FileNotFoundException.class, () -> main("no.xls", outputFile.getPath(), json.getPath()));
        assertFalse(outputFile.exists());
    }

    @Test
    public void rowsOfAbsentChildPrefixesAreRemovedAndPicturesMoveUp() throws Exception {
        // No JSON key is given for b2_qty, c3_x or c3_y, so rows 1 and 2 are removed; the picture
        // at row 5 moves up by two to row 3.
        WritableSheet s = sheet("one", "{{name}}", "{{b2_qty}}", "{{c3_x}} {{c3_y}}", "end");
        s.addImage(new WritableImage(1, 5, 1, 1, picture("pic.png", "png")));
        Sheet out = fill("{\"name\":\"Bob\"}").getSheet(0);
        assertEquals("Bob,end", text(out));
        assertEquals(3, out.getDrawing(0).getRow(), 0.005);
    }

    @Test
    public void picturesMoveOnlyForRowsRemovedFromTheirOwnSheet() throws Exception {
        // Sheet one loses row 2, which lies above the picture's row 4, but only sheet two's
        // removal of row 6 may move that picture, and it lies below it. So the picture stays at 4
        // while "end" moves from row 8 to 7.
        sheet("one", "{{name}}", "", "{{b1_x}}");
        WritableSheet two = sheet("two", "{{name}}");
        two.addCell(new Label(0, 6, "{{b1_x}}"));
        two.addCell(new Label(0, 8, "end"));
        two.addImage(new WritableImage(1, 4, 1, 1, picture("pic.png", "png")));
        Sheet out = fill("{\"name\":\"Bob\"}").getSheet(1);
        assertEquals("end", out.getCell(0, 7).getContents());
        assertEquals(4, out.getDrawing(0).getRow(), 0.005);
    }

    @Test
    public void childRowRules_presentPrefixOrOrdinaryPlaceholderKeepsRow() throws Exception {
        // a1_name is present, so row 0 stays. Row 1 also holds the ordinary {{name}}, so it is
        // kept and the absent b2_qty shows "-".
        WritableSheet s = sheet("one", "{{a1_name}}", "{{b2_qty}}", "end");
        s.addCell(new Label(1, 1, "{{name}}"));
        Sheet out = fill("{\"name\":\"Bob\",\"a1_name\":\"Ann\"}").getSheet(0);
        assertEquals("Ann,-,end", text(out));
        assertEquals("Bob", out.getCell(1, 1).getContents());
    }

    @Test
    public void secondSheetA1IsPrintedAsOutputName() throws Exception {
        sheet("one", "{{name}}");
        // Cell A1 of the second sheet is filled and printed between triple bars as the output
        // name.
        sheet("two", "{{name}}_report.xls");
        fill("{\"name\":\"Bob\"}");
        assertEquals("|||Bob_report.xls|||", stdout.trim());
    }
}
