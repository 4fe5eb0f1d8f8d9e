/*
 * Walks an anim XML resource with a pull parser and builds one Animation for each start tag. For
 * each set it recurses, so the children are added to that set. load owns the parser: it always
 * closes it, and it turns a parse or read failure into Resources.NotFoundException with the
 * resource id in hex and the first error as the cause.
 */
package com.norrifen.smartalert;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Inflates an anim resource like AnimationUtils.loadAnimation, but also knows the custom
 * Rotate3dAnimation tag, which AnimationUtils cannot inflate.
 */
public final class AnimationLoader {

    public static Animation load(Context context, int resId) {
        XmlResourceParser parser = context.getResources().getAnimation(resId);
        try {
            // Xml.asAttributeSet over the same parser reads the attributes of whatever tag the
            // parser is on, so each constructor gets its own tag's attributes.
            return inflate(context, parser, null, Xml.asAttributeSet(parser));
        } catch (XmlPullParserException | IOException e) {
            Resources.NotFoundException notFound = new Resources.NotFoundException("Can't load animation resource ID #0x" + Integer.toHexString(resId));
            notFound.initCause(e);
            throw notFound;
        } finally {
            parser.close();
        }
    }

    // Children of a <set> are added to it; the last top-level animation read is returned
    private static Animation inflate(Context context, XmlPullParser parser, AnimationSet parent, AttributeSet attrs)
            throws XmlPullParserException, IOException {
        Animation anim = null;
        // The loop ends at the END_TAG that closes the level it started on (its depth is not
        // greater), or at the end of the document. A nested call therefore returns just after its
        // set's closing tag.
        int depth = parser.getDepth();
        int type;
        while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
                && type != XmlPullParser.END_DOCUMENT) {
            // Text, child end tags and other events carry nothing to build, so they are skipped.
            if (type != XmlPullParser.START_TAG) continue;

            String name = parser.getName();
            if (name.equals("set")) {
                anim = new AnimationSet(context, attrs);
                // The recursive call reads the set's children up to its closing tag, while anim
                // here still refers to the set.
                inflate(context, parser, (AnimationSet) anim, attrs);
            } else if (name.equals("alpha")) {
                anim = new AlphaAnimation(context, attrs);
            } else if (name.equals("scale")) {
                anim = new ScaleAnimation(context, attrs);
            } else if (name.equals("rotate")) {
                anim = new RotateAnimation(context, attrs);
            } else if (name.equals("translate")) {
                anim = new TranslateAnimation(context, attrs);
            } else if (name.equals(Rotate3dAnimation.class.getName())) {
                anim = new Rotate3dAnimation(context, attrs);
            } else {
                // load does not catch this RuntimeException, so it reaches the caller without the
                // resource id.
                throw new RuntimeException("Unknown animation name: " + name);
            }

            // At top level parent is null, so nothing is added and a later sibling replaces anim;
            // the last top-level tag wins.
            if (parent != null) parent.addAnimation(anim);
        }
        return anim;
    }
}
