/*
 * Maps an integer view type to a freshly inflated FlowItemHolder. Each case delegates to the
 * holder's own static factory, reached as create, FACTORY.create, CREATOR.create or
 * Companion.create depending on the holder. Types fall into bands: small positives and negatives
 * for feed rows and titles, the two highest int values for JSON and text items, 101–106, 201–211,
 * 301–314 and 401–416. Any value without a case throws IllegalArgumentException. The factory holds
 * no state, so one instance can serve any number of calls.
 */
package com.evsanor.pressreader.android.reading.nativeflow.viewholders;

import android.view.ViewGroup;

import com.evsanor.pressreader.android.reading.nativeflow.grid.holders.EightItemHolder;
import com.evsanor.pressreader.android.reading.nativeflow.grid.holders.FiveItemHolder;
import com.evsanor.pressreader.android.reading.nativeflow.grid.holders.FourItemHolder;
import com.evsanor.pressreader.android.reading.nativeflow.grid.holders.MixedFourItemHolder;
import com.evsanor.pressreader.android.reading.nativeflow.grid.holders.PreviewQuadHolder;
import com.evsanor.pressreader.android.reading.nativeflow.grid.holders.PreviewTripleHolderFive;
import com.evsanor.pressreader.android.reading.nativeflow.grid.holders.PreviewTripleHolderFour;
import com.evsanor.pressreader.android.reading.nativeflow.grid.holders.PreviewTripleHolderOne;
import com.evsanor.pressreader.android.reading.nativeflow.grid.holders.PreviewTripleHolderThree;
import com.evsanor.pressreader.android.reading.nativeflow.grid.holders.PreviewTripleHolderTwo;
import com.evsanor.pressreader.android.reading.nativeflow.grid.holders.QuadAltArticleViewHolder;
import com.evsanor.pressreader.android.reading.nativeflow.grid.holders.QuadArticleViewHolder;
import com.evsanor.pressreader.android.reading.nativeflow.grid.holders.SextetArticleViewHolder;
import com.evsanor.pressreader.android.reading.nativeflow.grid.holders.TrioArticleViewHolder;
import com.evsanor.pressreader.android.reading.nativeflow.grid.holders.TripleAltArticleViewHolder;
import com.evsanor.pressreader.android.reading.nativeflow.grid.holders.TripleArticleViewHolder;
import com.evsanor.pressreader.android.reading.nativeflow.articlegrid.tiles.DoubleArticleCompactHolder;
import com.evsanor.pressreader.android.reading.nativeflow.articlegrid.tiles.DoubleArticleHolder;
import com.evsanor.pressreader.android.reading.nativeflow.articlegrid.tiles.DoubleArticleSimpleHolder;
import com.evsanor.pressreader.android.reading.nativeflow.articlegrid.tiles.LoopingArticleHolder;
import com.evsanor.pressreader.android.reading.nativeflow.articlegrid.tiles.QuadHolder;
import com.evsanor.pressreader.android.reading.nativeflow.articlegrid.tiles.QuadLeadHolder;
import com.evsanor.pressreader.android.reading.nativeflow.articlegrid.tiles.SingleAltHolder;
import com.evsanor.pressreader.android.reading.nativeflow.articlegrid.tiles.SingleLeadHolder;
import com.evsanor.pressreader.android.reading.nativeflow.articlegrid.tiles.TripleArticleHolder;
import com.evsanor.pressreader.android.reading.nativeflow.articlegrid.tiles.TripleHolder;
import com.evsanor.pressreader.android.reading.nativeflow.articlegrid.tiles.TripleLeadHolder;
import com.evsanor.pressreader.android.reading.nativeflow.articlegrid.triple.DoubleMixedAltSectionViewHolder;
import com.evsanor.pressreader.android.reading.nativeflow.articlegrid.triple.DoubleMixedSectionViewHolder;
import com.evsanor.pressreader.android.reading.nativeflow.articlegrid.triple.DoubleMixedSwappedSectionViewHolder;
import com.evsanor.pressreader.android.reading.nativeflow.articlegrid.triple.DoubleSpacedSectionViewHolder;
import com.evsanor.pressreader.android.reading.nativeflow.articlegrid.triple.FiveSlotHolder;
import com.evsanor.pressreader.android.reading.nativeflow.articlegrid.triple.FourSlotHolder;
import com.evsanor.pressreader.android.reading.nativeflow.articlegrid.triple.SingleSlotHolder;
import com.evsanor.pressreader.android.reading.nativeflow.articlegrid.triple.SixSlotHolder;
import com.evsanor.pressreader.android.reading.nativeflow.articlegrid.triple.ThreeSlotHolder;
import com.evsanor.pressreader.android.reading.nativeflow.articlegrid.triple.TripleFlatSectionViewHolder;
import com.evsanor.pressreader.android.reading.nativeflow.articlegrid.triple.TripleMixedSectionViewHolder;
import com.evsanor.pressreader.android.reading.nativeflow.articlegrid.triple.TripleSectionViewHolder;
import com.evsanor.pressreader.android.reading.nativeflow.articlegrid.triple.TripleSpacedSectionViewHolder;

public class ViewHolderFactory {

    /**
     * Returns a new holder on every call. The raw FlowItemHolder return type lets holders with
     * different model types share one switch. Example: viewType 5 returns a BlankHolder around a
     * new blank_item view, while 0, -1 or 13 reach the throw.
     */
    public FlowItemHolder createViewHolder(ViewGroup parent, int viewType) {
        // Java rejects duplicate case labels at compile time, so each view type maps to exactly
        // one holder. A new type needs both a fresh number and a case here.
        switch (viewType) {
            // Three view types build the same CategoryIcons holder, so creation does not
            // distinguish between them.
            case 1:
            case 10:
            case 12:
                return CategoryIcons.create(parent);

            // This holder and TitleDescriptionViewHolder expose their factory through a Companion
            // object, hence the extra qualifier.
            case 11:
                return SectionContinueMoreViewHolder.Companion.create(parent);

            case 14:
                return ActionCardHolder.FACTORY.create(parent);

            // Holders named without an import, such as ArticleCardHolder here, resolve from this
            // same viewholders package.
            case 2:
                return ArticleCardHolder.FACTORY.create(parent);

            case 3:
                return ProfileHeaderHolder.create(parent);

            case 4:
                return ArticleListHolder.create(parent);

            // Types 5 and 6 give holders whose bind hooks do nothing, so the inflated layout is
            // shown unchanged.
            case 5:
                return BlankHolder.create(parent);

            case 6:
                return PlaceholderHolder.create(parent);

            case 7:
                return CampaignViewHolder.create(parent);

            case 8:
                return IssueCardHolder.create(parent);

            case 9:
                return NewspaperCard.create(parent);

            case 24:
                return TitleDescriptionViewHolder.Companion.create(parent);

            case 25:
                return InterestsCarouselHolder.FACTORY.create(parent);

            // Negative types choose a TitleHolder size: -4 large, -3 medium, -2 small. -1 has no
            // case and throws.
            case -4:
                return TitleHolder.createLarge(parent);

            case -3:
                return TitleHolder.createMedium(parent);

            case -2:
                return TitleHolder.createSmall(parent);

            // The two top int values are compile-time constants and therefore valid case labels.
            // They sit far from every numbered band.
            case Integer.MAX_VALUE:
                return JsonItemHolder.create(parent);

            case Integer.MAX_VALUE - 1:
                // TextItemHolder binds only the text of a TextItem into a single TextView.
                return TextItemHolder.create(parent);

            // 101–106 all come from this package and are built through a plain static create
            // rather than a FACTORY field.
            case 101:
                return RelatedStoriesCard.create(parent);

            case 102:
                return SummaryCard.create(parent);

            case 103:
                return TextHolder.create(parent);

            case 104:
                return TextLimitedHolder.create(parent);

            case 105:
                return ArticleFooterHolder.create(parent);

            case 106:
                return ArticleHeaderHolder.create(parent);

            // 201–211 come from articlegrid.tiles.
            case 201:
                // Each articlegrid.tiles holder exposes a FACTORY object whose create takes the
                // parent ViewGroup.
                return DoubleArticleSimpleHolder.FACTORY.create(parent);

            case 202:
                return SingleLeadHolder.FACTORY.create(parent);

            case 203:
                return DoubleArticleHolder.FACTORY.create(parent);

            case 204:
                return TripleHolder.FACTORY.create(parent);

            case 205:
                return QuadLeadHolder.FACTORY.create(parent);

            case 206:
                return TripleArticleHolder.FACTORY.create(parent);

            case 207:
                return QuadHolder.FACTORY.create(parent);

            case 208:
                return SingleAltHolder.FACTORY.create(parent);

            case 209:
                return DoubleArticleCompactHolder.FACTORY.create(parent);

            case 210:
                return TripleLeadHolder.FACTORY.create(parent);

            case 211:
                return LoopingArticleHolder.FACTORY.create(parent);

            // 301–314 come from articlegrid.triple. Cases 311–313 sit before 304, but a switch
            // matches by value, so order has no effect.
            case 301:
                // 301 builds ThreeSlotHolder, which is separate from TripleSectionViewHolder at
                // 302.
                return ThreeSlotHolder.FACTORY.create(parent);

            case 302:
                return TripleSectionViewHolder.FACTORY.create(parent);

            case 303:
                return TripleFlatSectionViewHolder.FACTORY.create(parent);

            case 311:
                return FourSlotHolder.FACTORY.create(parent);

            case 312:
                return FiveSlotHolder.FACTORY.create(parent);

            case 313:
                return SixSlotHolder.FACTORY.create(parent);

            case 304:
                return TripleSpacedSectionViewHolder.FACTORY.create(parent);

            case 305:
                return TripleMixedSectionViewHolder.FACTORY.create(parent);

            case 306:
                return SingleSlotHolder.FACTORY.create(parent);

            case 307:
                return DoubleMixedAltSectionViewHolder.FACTORY.create(parent);

            case 308:
                return DoubleMixedSwappedSectionViewHolder.FACTORY.create(parent);

            case 309:
                return DoubleMixedSectionViewHolder.FACTORY.create(parent);

            case 310:
                return DoubleSpacedSectionViewHolder.FACTORY.create(parent);

            case 314:
                // Fully qualified because articlegrid.tiles.TripleArticleHolder is imported under
                // the same simple name and serves type 206.
                return com.evsanor.pressreader.android.reading.nativeflow.articlegrid.triple.TripleArticleHolder.FACTORY.create(parent);

            // 401–416 come from grid.holders. The PreviewTriple and PreviewQuad holders expose
            // CREATOR instead of FACTORY, so keep that field name when adding another.
            case 401:
                return PreviewTripleHolderFive.CREATOR.create(parent);

            case 402:
                return FourItemHolder.FACTORY.create(parent);

            case 403:
                return QuadAltArticleViewHolder.FACTORY.create(parent);

            case 404:
                // PreviewTripleHolderFour sits at 404 and PreviewTripleHolderFive at 401, so
                // numbers here do not follow the class name suffixes.
                return PreviewTripleHolderFour.CREATOR.create(parent);

            case 405:
                return FiveItemHolder.FACTORY.create(parent);

            case 406:
                return MixedFourItemHolder.FACTORY.create(parent);

            case 407:
                return QuadArticleViewHolder.FACTORY.create(parent);

            case 408:
                return EightItemHolder.FACTORY.create(parent);

            case 409:
                return SextetArticleViewHolder.FACTORY.create(parent);

            case 410:
                return TripleArticleViewHolder.FACTORY.create(parent);

            case 411:
                return TripleAltArticleViewHolder.FACTORY.create(parent);

            case 412:
                return TrioArticleViewHolder.FACTORY.create(parent);

            case 413:
                // 413–415 map to the One, Two and Three preview variants, after the Four and Five
                // variants placed earlier in the band.
                return PreviewTripleHolderOne.CREATOR.create(parent);

            case 414:
                return PreviewTripleHolderTwo.CREATOR.create(parent);

            case 415:
                return PreviewTripleHolderThree.CREATOR.create(parent);

            case 416:
                // 416 is the last grid type; 417 and higher have no case and throw below.
                return PreviewQuadHolder.CREATOR.create(parent);

        }
        // Reached for every value without a case, such as 0, -1, 13, 107 or 212; the message
        // carries the number, for example "13 not implemented".
        throw new IllegalArgumentException(viewType + " not implemented");
    }
}
