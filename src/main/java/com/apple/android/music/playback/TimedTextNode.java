/*
 * Tree node of a timed-text document that turns the tree, at a given playback time, into display
 * cues. getTimes walks the tree to collect the sorted times at which cue content can change.
 * buildCues runs three passes in a fixed order. collectRegions finds active labelled divs,
 * buildText appends active paragraph text into one SpannableStringBuilder per language and records
 * each node's offsets, and applyStyles reads those offsets, so it must run after buildText.
 * Finally whitespace is normalized, and each image region and each language builder yields a Cue.
 */
package com.apple.android.music.playback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class TimedTextNode {

    // Node types.
    private static final String TAG_BREAK = "br";
    private static final String TAG_DIV = "div";
    private static final String TAG_METADATA = "metadata";
    private static final String TAG_PARAGRAPH = "p";

    // Marks an unset begin or end time.
    private static final long TIME_UNSET = -9223372036854775807L;

    // Children and other attributes.
    public final String tag;
    public final String text;
    public final boolean hasText;
    public final String label;
    /**
     * Child nodes. Null means a leaf, which every traversal treats as having zero children; the
     * field is not final and not set in the constructor, so children are attached after
     * construction.
     */
    public ArrayList children;
    public final StyleSet style;
    public final String language;
    public final long beginTime;
    public final long endTime;
    /**
     * Ids looked up in the styles map passed to applyStyles; the styles they reference are merged
     * over the node's own style.
     */
    public final String[] styleIds;
    /**
     * Per-language builder lengths recorded before and after this node's children were written.
     * buildText fills them and applyStyles reads them as the range of text this node produced.
     */
    public final HashMap startOffsets;
    public final HashMap endOffsets;
    
    /**
     * language must be non-null, and an empty string means inherit from the parent. hasText
     * depends only on text being non-null, so a node whose text is empty still counts as text.
     */
    public TimedTextNode(String tag, String text, long startTime, long endTime, StyleSet style, String[] styleIds, String language, String regionId) {
        this.tag = tag;
        this.text = text;
        this.label = regionId;
        this.style = style;
        this.styleIds = styleIds;
        this.hasText = text != null;
        this.beginTime = startTime;
        this.endTime = endTime;
        this.language = (String) Assertions.checkNotNull(language);
        startOffsets = new HashMap();
        endOffsets = new HashMap();
    }

    /**
     * Adds the begin and end times of paragraphs, of labelled divs and, once inside a paragraph,
     * of every descendant; unset times are skipped. includeAll is passed down as true below a
     * paragraph so that spans inside it contribute their times too.
     */
    public final void collectTimes(TreeSet times, boolean includeAll) {
        boolean isParagraph = TAG_PARAGRAPH.equals(this.tag);
        boolean isDiv = TAG_DIV.equals(this.tag);
        if (includeAll || isParagraph || (isDiv && this.label != null)) {
            if (!(this.beginTime == TIME_UNSET)) {
                times.add(Long.valueOf(this.beginTime));
            }
            if (!(this.endTime == TIME_UNSET)) {
                times.add(Long.valueOf(this.endTime));
            }
        }
        if (this.children != null) {
            for (int i = 0; i < this.children.size(); i++) {
                ((TimedTextNode) this.children.get(i)).collectTimes(times, includeAll || isParagraph);
            }
        }
    }

    /**
     * Treats timing as a half-open interval [begin, end), where an unset bound is open. For
     * example, begin 1000 and end 2000 is active at 1000 and 1999 but not at 2000.
     */
    public final boolean isActiveAt(long time) {
        return (this.beginTime == TIME_UNSET && this.endTime == TIME_UNSET) || (this.beginTime <= time && this.endTime == TIME_UNSET) || ((this.beginTime == TIME_UNSET && time < this.endTime) || (this.beginTime <= time && time < this.endTime));
    }

    /**
     * Adds a (language, label) pair for the first active labelled div on each branch and stops
     * there, so labelled divs nested below it are not reported. A non-empty language on a node
     * overrides the inherited one.
     */
    public final void collectRegions(long time, String inheritedLanguage, ArrayList regionIds) {
        if (!"".equals(this.language)) {
            inheritedLanguage = this.language;
        }
        if (isActiveAt(time) && TAG_DIV.equals(this.tag) && this.label != null) {
            regionIds.add(new Pair(inheritedLanguage, this.label));
            return;
        }
        for (int i = 0; i < (this.children == null ? 0 : this.children.size()); i++) {
            if (this.children != null) {
                ((TimedTextNode) this.children.get(i)).collectRegions(time, inheritedLanguage, regionIds);
            } else {
                throw new IndexOutOfBoundsException();
            }
        }
    }

    /**
     * Only active nodes apply styles and descend. For each language the node's range is [start,
     * end); a language with no start offset had no builder when the node began, so it starts at 0.
     * Empty ranges are skipped.
     */
    public final void applyStyles(long time, Map styles, TreeMap outputs) {
        if (isActiveAt(time)) {
            Iterator it = this.endOffsets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                int start = this.startOffsets.containsKey(key) ? ((Integer) this.startOffsets.get(key)).intValue() : 0;
                int end = ((Integer) entry.getValue()).intValue();
                if (start != end) {
                    SpannableStringBuilder builder = (SpannableStringBuilder) outputs.get(key);
                    StyleSet ownStyle = this.style;
                    String[] ids = this.styleIds;
                    StyleSet resolvedStyle;
                    int length;
                    String styleId;
                    // Resolves the style in one of these ways: none; the single referenced style;
                    // several referenced styles merged into a fresh set; the node's own style; or
                    // the own style merged with the referenced ones.
                    if (ownStyle == null && ids == null) {
                        resolvedStyle = null;
                    } else if (ownStyle == null && ids.length == 1) {
                        resolvedStyle = (StyleSet) styles.get(ids[0]);
                    } else if (ownStyle == null && ids.length > 1) {
                        resolvedStyle = new StyleSet();
                        for (String id : ids) {
                            resolvedStyle.merge((StyleSet) styles.get(id));
                        }
                    } else if (ownStyle == null || ids == null) {
                        resolvedStyle = ownStyle;
                    } else if (ids.length == 1) {
                        resolvedStyle = ownStyle.merge((StyleSet) styles.get(ids[0]));
                    } else {
                        resolvedStyle = ownStyle;
                        if (ids.length > 1) {
                            length = ids.length;
                            int i = 0;
                            while (i < length) {
                                styleId = ids[i];
                                i++;
                                resolvedStyle.merge((StyleSet) styles.get(styleId));
                            }
                        }
                    }
                    if (resolvedStyle != null) {
                        SpanApplier.applyStyle(builder, start, end, resolvedStyle);
                    }
                }
            }
            int childIndex = 0;
            while (true) {
                int childCount = 0;
                if (this.children != null) {
                    childCount = this.children.size();
                }
                if (childIndex < childCount) {
                    if (this.children != null) {
                        ((TimedTextNode) this.children.get(childIndex)).applyStyles(time, styles, outputs);
                        childIndex++;
                    } else {
                        throw new IndexOutOfBoundsException();
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Appends the text visible at time into one builder per language key. Text and br nodes write
     * only while inside a paragraph, and other active nodes bracket their children's output with
     * start and end offsets. Clearing the offsets first keeps ranges from an earlier time out of
     * applyStyles, and metadata subtrees produce nothing.
     */
    public final void buildText(long time, boolean inParagraph, String inheritedLanguage, TreeMap outputs) {
        this.startOffsets.clear();
        this.endOffsets.clear();
        if (!TAG_METADATA.equals(this.tag)) {
            if (!"".equals(this.language)) {
                inheritedLanguage = this.language;
            }
            String key = inheritedLanguage;
            if (this.hasText && inParagraph) {
                if (!outputs.containsKey(key)) {
                    outputs.put(key, new SpannableStringBuilder());
                }
                ((SpannableStringBuilder) outputs.get(key)).append(this.text);
            } else if (TAG_BREAK.equals(this.tag) && inParagraph) {
                if (!outputs.containsKey(key)) {
                    outputs.put(key, new SpannableStringBuilder());
                }
                ((SpannableStringBuilder) outputs.get(key)).append('\n');
            } else if (isActiveAt(time)) {
                // Records each existing builder's current length as the point where the children's
                // output begins.
                for (Map.Entry entry : (Set<Map.Entry>) outputs.entrySet()) {
                    this.startOffsets.put(entry.getKey(), Integer.valueOf(((SpannableStringBuilder) entry.getValue()).length()));
                }
                boolean isParagraph = TAG_PARAGRAPH.equals(this.tag);
                for (int i = 0; i < (this.children == null ? 0 : this.children.size()); i++) {
                    if (this.children != null) {
                        ((TimedTextNode) this.children.get(i)).buildText(time, inParagraph || isParagraph, key, outputs);
                    } else {
                        throw new IndexOutOfBoundsException();
                    }
                }
                // Ends each paragraph with one line break, ignoring trailing spaces. For example,
                // text "hi  " gets a newline appended, text that already ends in a newline
                // followed by spaces gains nothing, and an empty builder stays empty.
                if (isParagraph) {
                    if (!outputs.containsKey(key)) {
                        outputs.put(key, new SpannableStringBuilder());
                    }
                    SpannableStringBuilder spannableStringBuilder = (SpannableStringBuilder) outputs.get(key);
                    int length = spannableStringBuilder.length() - 1;
                    while (length >= 0 && spannableStringBuilder.charAt(length) == ' ') {
                        length--;
                    }
                    if (length >= 0 && spannableStringBuilder.charAt(length) != '\n') {
                        spannableStringBuilder.append('\n');
                    }
                }
                for (Map.Entry entry2 : (Set<Map.Entry>) outputs.entrySet()) {
                    this.endOffsets.put(entry2.getKey(), Integer.valueOf(((SpannableStringBuilder) entry2.getValue()).length()));
                }
            }
        }
    }

    /**
     * Returns the distinct change times in ascending order, because the TreeSet sorts them and
     * drops duplicates.
     */
    public final long[] getTimes() {
        TreeSet treeSet = new TreeSet();
        collectTimes(treeSet, false);
        long[] times = new long[treeSet.size()];
        int i = 0;
        Iterator it = treeSet.iterator();
        while (it.hasNext()) {
            times[i] = ((Long) it.next()).longValue();
            i++;
        }
        return times;
    }

    /**
     * Image cues come first: one for each active labelled region whose label has an entry in
     * images. Its data is Base64-decoded into a Bitmap and placed by the layout stored under the
     * region's language. Then one text cue is built per language builder, in the TreeMap's key
     * order. layouts must hold an entry for every such key, because the layout fields are read
     * directly.
     */
    public final ArrayList buildCues(long time, Map styles, Map layouts, Map images) {
        ArrayList cues = new ArrayList();
        ArrayList regions = new ArrayList();
        collectRegions(time, this.language, regions);
        TreeMap outputs = new TreeMap();
        buildText(time, false, this.language, outputs);
        applyStyles(time, styles, outputs);
        Iterator it = regions.iterator();
        while (it.hasNext()) {
            Pair region = (Pair) it.next();
            String imageData = (String) images.get(region.second);
            if (imageData != null) {
                byte[] imageBytes = Base64.decode(imageData, 0);
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                CueLayout cueLayout = (CueLayout) layouts.get(region.first);
                cues.add(new Cue(bitmap, cueLayout.line, cueLayout.position, 0));
            }
        }
        Iterator it2 = outputs.entrySet().iterator();
        while (it2.hasNext()) {
            Map.Entry entry = (Map.Entry) it2.next();
            CueLayout cueLayout2 = (CueLayout) layouts.get(entry.getKey());
            SpannableStringBuilder cueText = (SpannableStringBuilder) entry.getValue();
            // Normalizes whitespace in place. length is tracked by hand and reduced on every
            // delete so that later loops stay in bounds.
            int length = cueText.length();
            // Collapse runs of spaces into a single space.
            int i = 0;
            // For example, in "a   b" the first space is at index 1, runStart is 2 and runEnd is
            // 4, so two spaces are deleted, leaving "a b".
            while (i < length) {
                if (cueText.charAt(i) == ' ') {
                    int runEnd;
                    int runStart = i + 1;
                    for (runEnd = runStart; runEnd < cueText.length() && cueText.charAt(runEnd) == ' '; runEnd++) {
                    }
                    int extraSpaces = runEnd - runStart;
                    if (extraSpaces > 0) {
                        cueText.delete(i, i + extraSpaces);
                        length -= extraSpaces;
                    }
                }
                i++;
            }
            // Remove a leading space.
            if (length > 0 && cueText.charAt(0) == ' ') {
                cueText.delete(0, 1);
                length--;
            }
            // Remove spaces that follow line breaks.
            i = 0;
            while (i < length - 1) {
                if (cueText.charAt(i) == '\n' && cueText.charAt(i + 1) == ' ') {
                    cueText.delete(i + 1, i + 2);
                    length--;
                }
                i++;
            }
            // Remove a trailing space.
            if (length > 0 && cueText.charAt(length - 1) == ' ') {
                cueText.delete(length - 1, length);
                length--;
            }
            // Remove spaces that precede line breaks.
            i = 0;
            while (i < length - 1) {
                if (cueText.charAt(i) == ' ' && cueText.charAt(i + 1) == '\n') {
                    cueText.delete(i, i + 1);
                    length--;
                }
                i++;
            }
            // Remove a trailing line break.
            if (length > 0 && cueText.charAt(length - 1) == '\n') {
                cueText.delete(length - 1, length);
            }
            cues.add(new Cue(cueText, cueLayout2.line, cueLayout2.position, Integer.MIN_VALUE));
        }
        return cues;
    }

    /**
     * Makes an untimed text node with no tag and an inherited language. It converts CRLF to LF,
     * drops spaces around line breaks, turns line breaks into spaces and collapses other
     * whitespace runs; for example, "a \r\n b" becomes "a b".
     */
    public static TimedTextNode fromPlainText(String rawText) {
        String cleanedText = rawText.replaceAll("\r\n", "\n").replaceAll(" *\n *", "\n").replaceAll("\n", " ").replaceAll("[ \t\\x0B\f\r]+", " ");
        return new TimedTextNode(null, cleanedText, TIME_UNSET, TIME_UNSET, null, null, "", null);
    }
}
