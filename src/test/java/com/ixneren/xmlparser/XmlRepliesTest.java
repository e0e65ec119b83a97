/*
 * Feeds fixed server replies through the app's SAX handlers and list reader, and checks that each
 * value comes out whole, including text split around entities such as &amp; and non-ASCII text.
 * The last test serves a reply from a local HttpServer and reads it through GetRelationPhoto and
 * GetPhotoDetail. It assigns the statics Init.initUrl and IxneRenActivity.networkState, which stay
 * set for later tests in the same JVM.
 */
package com.ixneren.xmlparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import com.ixneren.http.GetPhotoDetail;
import com.ixneren.http.GetRelationPhoto;
import com.ixneren.init.Init;
import com.ixneren.main.IxneRenActivity;
import com.ixneren.xmlparser.photoinfo.HandlerPhotoInfo;
import com.ixneren.xmlparser.photoinfo.ParsedDataSetPhotoInfo;
import com.ixneren.xmlparser.searchxmlparser.PhotoData;
import com.ixneren.xmlparser.searchxmlparser.SaxReadxml;
import com.ixneren.xmlparser.sign.HandlerSign;
import com.ixneren.xmlparser.sign.ParsedDataSetSign;
import com.sun.net.httpserver.HttpServer;

/** The server's replies read by the app's parsers, as the http classes and sign-in screens read them. */
@RunWith(RobolectricTestRunner.class)
public class XmlRepliesTest {

    /**
     * A new reader is made on each call. The bytes carry no XML declaration, so the parser reads
     * them as UTF-8, the XML default, which is why the non-ASCII values below survive.
     */
    private static void parse(DefaultHandler handler, String xml) throws Exception {
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
    }

    @Test
    public void picDetailReplyFillsEveryField() throws Exception {
        HandlerPhotoInfo handler = new HandlerPhotoInfo();
        // SAX may deliver the note in several characters() calls around the entity, so the
        // expected "fish & chips" shows that the handler joins the pieces.
        parse(handler, "<response><errorcode>0</errorcode><id>42</id><picname>a b;c.jpg</picname>"
                + "<piccategory>1</piccategory><gallery>trip</gallery><note>fish &amp; chips</note><address>北京</address>"
                + "<totalDownload>3</totalDownload><attention>2</attention><picdate>2012-03-05 14:22:10</picdate>"
                + "<aliasname>alice</aliasname><latitude>39.9042</latitude><longitude>116.4074</longitude></response>");
        ParsedDataSetPhotoInfo info = handler.getParsedData();
        // This handler keeps the error code as the string "0"; the sign handler below gives an
        // int.
        assertEquals("0", info.getExtractedErrorcode());
        assertEquals("1", info.getExtractedCategory());
        assertEquals("fish & chips", info.getExtractedNote());
        assertEquals("北京", info.getExtractedAddress());
        assertEquals("3", info.getExtractedTotaldownload());
        assertEquals("2012-03-05 14:22:10", info.getExtractedTakedate());
        assertEquals("alice", info.getExtractedAuthor());
        assertEquals("39.9042", info.getExtractedLatitude());
    }

    @Test
    public void signReplyGivesSessionOrErrorCodeAndOneHundredWhenNone() throws Exception {
        // One handler parses three documents in turn, so the later null checks also show that
        // values from an earlier reply do not carry over.
        HandlerSign handler = new HandlerSign();
        parse(handler, "<response><errorcode>0</errorcode><sessionid>9f2c</sessionid><username>Tom &amp; Jerry</username></response>");
        ParsedDataSetSign ok = handler.getParsedData();
        assertEquals(0, ok.getExtractedErrorcode());
        assertEquals("9f2c", ok.getExtractedSessionid());
        assertEquals("Tom & Jerry", ok.getExtractedUsername());
        assertNull(ok.getExtractedPicid());

        parse(handler, "<response><errorcode>-1</errorcode></response>");
        assertEquals(-1, handler.getParsedData().getExtractedErrorcode());
        assertNull(handler.getParsedData().getExtractedSessionid());

        parse(handler, "<response><picid>7</picid></response>");
        // A reply with no errorcode element gives 100, not 0.
        assertEquals(100, handler.getParsedData().getExtractedErrorcode());
        assertEquals("7", handler.getParsedData().getExtractedPicid());
    }

    @Test
    public void listReplyGivesOneRecordPerPicsWithEachTextWhole() throws Exception {
        // Each pics and each comments element becomes one record, in document order: two pics and
        // one comments give three.
        List<PhotoData> list = SaxReadxml.readXml(new ByteArrayInputStream((
                "<response><errorcode>0</errorcode>"
                + "<pics><id>1</id><picname>a.jpg</picname><thumbnailurl>http://h/img/1/thumb.jpg</thumbnailurl>"
                + "<latitude>39.5</latitude><longitude>116.25</longitude></pics>"
                + "<pics><id>2</id><thumbnailurl>https://h/img/2/thumb.jpg</thumbnailurl><previewurl>http://h/p?id=2&amp;k=1</previewurl></pics>"
                + "<comments><content>好 &amp; 美</content><aliasname>bob</aliasname><createdate>2012-03-06 10:00:00</createdate></comments>"
                + "</response>").getBytes("UTF-8")));
        assertEquals(3, list.size());
        assertEquals("1", list.get(0).getId());
        assertEquals("http://h/img/1/thumb.jpg", list.get(0).getThumbUrl());
        // Delta 0 demands an exact match; 39.5 and 116.25 are exact in binary, so no rounding can
        // intervene.
        assertEquals(39.5, list.get(0).getLat(), 0);
        assertEquals(116.25, list.get(0).getLon(), 0);
        assertEquals("2", list.get(1).getId());
        assertEquals("https://h/img/2/thumb.jpg", list.get(1).getThumbUrl());
        // The &amp; inside the URL must come back as & with the text whole.
        assertEquals("http://h/p?id=2&k=1", list.get(1).getPreviewUrl());
        assertEquals("好 & 美", list.get(2).getComment());
        assertEquals("bob", list.get(2).getCommentAuthor());
    }

    /** A reply whose Content-Type names no charset, as the relation and detail requests read it. */
    @Test
    public void aReplyWithoutACharsetIsReadAsUtf8() throws Exception {
        byte[] reply = "<response><errorcode>0</errorcode><address>北京</address><pics><id>7</id><picname>北京.jpg</picname></pics></response>"
                .getBytes("UTF-8");
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort() when building the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The reply names no charset. Headers must be set before sendResponseHeaders, which
            // sends them, and the length given is the exact byte count.
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            Init.initUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            IxneRenActivity.networkState = "WIFI";
            GetRelationPhoto relation = new GetRelationPhoto();
            // The context at / answers every path with the same reply, so these arguments shape
            // only the request, not what comes back.
            relation.getRelation("7", null, "6", null, "");
            // Reading the UTF-8 bytes in a single-byte charset such as ISO-8859-1 would give other
            // characters and fail this check.
            assertEquals("北京.jpg", relation.getPhotoName(0));
            GetPhotoDetail detail = new GetPhotoDetail();
            detail.getDetail("7");
            assertEquals("北京", detail.getAddress());
        } finally {
            // In finally, so the server stops even when an assertion fails; 0 means no wait for
            // open exchanges.
            server.stop(0);
        }
    }
}
