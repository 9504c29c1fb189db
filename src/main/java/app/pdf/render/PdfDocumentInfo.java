/*
 * Plain mutable holder for an open PDF: its file descriptor, a length value and Long values keyed
 * by Integer page number, plus nested holders for page info, document metadata and an outline
 * tree.
 */
package app.pdf.render;

import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PdfDocumentInfo {

    public ParcelFileDescriptor fileDescriptor;

    public long nativeLength;

    /**
     * Being final only fixes the map reference, so entries can still be added and changed;
     * androidx ArrayMap trades lookup speed for lower memory use.
     */
    public final Map<Integer, Long> pageOffsets = new ArrayMap<>();

    //region :: Datatypes

    public static class PageInfo {
        public RectF bounds;
        public Integer pageIndex;
        public String title;

        public PageInfo(RectF bounds, Integer pageIndex, String title) {
            this.bounds = bounds;
            this.pageIndex = pageIndex;
            this.title = title;
        }

        public RectF getBounds() {
            return bounds;
        }

        public Integer getPageIndex() {
            return pageIndex;
        }

        public String getTitle() {
            return title;
        }
    }

    public static class DocumentMetadata {
        public String title;

        public String author;

        public String subject;

        public String keywords;

        public String creator;

        public String producer;

        public String creationDate;

        public String modificationDate;
    }

    public static class OutlineItem {
        public String label;

        public long pageNumber;

        public long depth;

        /**
         * Starts as an empty list, so a new item's getChildren returns a usable list; each child
         * is itself an OutlineItem, which forms a tree.
         */
        public List<OutlineItem> children = new ArrayList<>();

        public List<OutlineItem> getChildren() {
            return children;
        }
    }

    //endregion
}
