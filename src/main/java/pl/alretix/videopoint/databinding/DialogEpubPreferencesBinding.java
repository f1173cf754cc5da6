/*
 * Gives typed access to the 23 required views of the dialog_epub_preferences layout. These include
 * a TabLayout, a Slider, a SwitchMaterial and two inner ConstraintLayouts, plus MaterialButtons,
 * TextViews and ImageViews. Both inflate overloads create the tree and pass its root to bind. bind
 * resolves each id in a fixed order and either returns a binding holding all of them or throws,
 * naming the first id it could not find. The layout's top element must be a LinearLayout, since
 * bind casts the root to that type. The class only holds references and sets no listeners, text or
 * values on any view.
 */
package pl.alretix.videopoint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;

import pl.alretix.videopoint.R;

public final class DialogEpubPreferencesBinding implements ViewBinding {
  /**
   * Private, and exposed through getRoot as a LinearLayout, which narrows the View type the
   * ViewBinding interface declares.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton brightnessDecrease;

  @NonNull
  public final MaterialButton brightnessIncrease;

  @NonNull
  public final Slider brightnessSlider;

  @NonNull
  public final SwitchMaterial brightnessSwitch;

  /**
   * This field and textLayout are ConstraintLayouts found under the root. The id lookups search at
   * any depth, so any views sitting inside them are still found directly from rootView.
   */
  @NonNull
  public final ConstraintLayout displayLayout;

  @NonNull
  public final MaterialButton fontFamily;

  @NonNull
  public final ImageView fontFamilyDropDown;

  /**
   * Font size, line height and margin size each get a decrease button, an increase button and a
   * TextView. No limits or steps are applied here, so any range on those values is kept by the
   * code that uses the binding.
   */
  @NonNull
  public final MaterialButton fontSizeDecrease;

  @NonNull
  public final MaterialButton fontSizeIncrease;

  @NonNull
  public final TextView fontSizeLabel;

  @NonNull
  public final MaterialButton lineHeightDecrease;

  @NonNull
  public final MaterialButton lineHeightIncrease;

  @NonNull
  public final TextView lineHeightLabel;

  @NonNull
  public final MaterialButton marginSizeDecrease;

  @NonNull
  public final MaterialButton marginSizeIncrease;

  @NonNull
  public final TextView marginSizeLabel;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final MaterialButton textAlignment;

  @NonNull
  public final ImageView textAlignmentDropDown;

  @NonNull
  public final ConstraintLayout textLayout;

  @NonNull
  public final MaterialButton themeDark;

  @NonNull
  public final MaterialButton themeLight;

  @NonNull
  public final MaterialButton themeSepia;

  /**
   * Private, so instances come only from bind after every view has been found. The 24 parameters
   * must stay in the same order as the arguments in bind's constructor call; many share a type, so
   * a swap would still compile.
   */
  private DialogEpubPreferencesBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton brightnessDecrease, @NonNull MaterialButton brightnessIncrease,
      @NonNull Slider brightnessSlider, @NonNull SwitchMaterial brightnessSwitch,
      @NonNull ConstraintLayout displayLayout, @NonNull MaterialButton fontFamily,
      @NonNull ImageView fontFamilyDropDown, @NonNull MaterialButton fontSizeDecrease,
      @NonNull MaterialButton fontSizeIncrease, @NonNull TextView fontSizeLabel,
      @NonNull MaterialButton lineHeightDecrease, @NonNull MaterialButton lineHeightIncrease,
      @NonNull TextView lineHeightLabel, @NonNull MaterialButton marginSizeDecrease,
      @NonNull MaterialButton marginSizeIncrease, @NonNull TextView marginSizeLabel,
      @NonNull TabLayout tabLayout, @NonNull MaterialButton textAlignment,
      @NonNull ImageView textAlignmentDropDown, @NonNull ConstraintLayout textLayout,
      @NonNull MaterialButton themeDark, @NonNull MaterialButton themeLight,
      @NonNull MaterialButton themeSepia) {
    this.rootView = rootView;
    this.brightnessDecrease = brightnessDecrease;
    this.brightnessIncrease = brightnessIncrease;
    this.brightnessSlider = brightnessSlider;
    this.brightnessSwitch = brightnessSwitch;
    this.displayLayout = displayLayout;
    this.fontFamily = fontFamily;
    this.fontFamilyDropDown = fontFamilyDropDown;
    this.fontSizeDecrease = fontSizeDecrease;
    this.fontSizeIncrease = fontSizeIncrease;
    this.fontSizeLabel = fontSizeLabel;
    this.lineHeightDecrease = lineHeightDecrease;
    this.lineHeightIncrease = lineHeightIncrease;
    this.lineHeightLabel = lineHeightLabel;
    this.marginSizeDecrease = marginSizeDecrease;
    this.marginSizeIncrease = marginSizeIncrease;
    this.marginSizeLabel = marginSizeLabel;
    this.tabLayout = tabLayout;
    this.textAlignment = textAlignment;
    this.textAlignmentDropDown = textAlignmentDropDown;
    this.textLayout = textLayout;
    this.themeDark = themeDark;
    this.themeLight = themeLight;
    this.themeSepia = themeSepia;
  }

  /**
   * Returns the same LinearLayout on every call; this is the view to attach when the binding was
   * inflated without attaching.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the root's layout_ attributes yield no LayoutParams and the
   * caller must attach getRoot() itself.
   */
  @NonNull
  public static DialogEpubPreferencesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEpubPreferencesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here. With a parent it only builds the root's LayoutParams, so
    // the returned view is the layout root that bind expects rather than the parent.
    View root = inflater.inflate(R.layout.dialog_epub_preferences, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEpubPreferencesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Checked first, so brightness_decrease is the id reported when several views are absent;
      // theme_sepia, checked last, is reported only when every earlier lookup succeeded.
      id = R.id.brightness_decrease;
      MaterialButton brightnessDecrease = ViewBindings.findChildViewById(rootView, id);
      if (brightnessDecrease == null) {
        break missingId;
      }

      id = R.id.brightness_increase;
      MaterialButton brightnessIncrease = ViewBindings.findChildViewById(rootView, id);
      if (brightnessIncrease == null) {
        break missingId;
      }

      id = R.id.brightness_slider;
      // findChildViewById returns whatever view has the id, cast to the declared type. An id
      // placed on a different widget class would throw ClassCastException at this assignment
      // rather than reach the missing-view message.
      Slider brightnessSlider = ViewBindings.findChildViewById(rootView, id);
      if (brightnessSlider == null) {
        break missingId;
      }

      id = R.id.brightness_switch;
      SwitchMaterial brightnessSwitch = ViewBindings.findChildViewById(rootView, id);
      if (brightnessSwitch == null) {
        break missingId;
      }

      id = R.id.display_layout;
      ConstraintLayout displayLayout = ViewBindings.findChildViewById(rootView, id);
      if (displayLayout == null) {
        break missingId;
      }

      id = R.id.font_family;
      MaterialButton fontFamily = ViewBindings.findChildViewById(rootView, id);
      if (fontFamily == null) {
        break missingId;
      }

      id = R.id.font_family_drop_down;
      ImageView fontFamilyDropDown = ViewBindings.findChildViewById(rootView, id);
      if (fontFamilyDropDown == null) {
        break missingId;
      }

      id = R.id.font_size_decrease;
      MaterialButton fontSizeDecrease = ViewBindings.findChildViewById(rootView, id);
      if (fontSizeDecrease == null) {
        break missingId;
      }

      id = R.id.font_size_increase;
      MaterialButton fontSizeIncrease = ViewBindings.findChildViewById(rootView, id);
      if (fontSizeIncrease == null) {
        break missingId;
      }

      id = R.id.font_size_label;
      TextView fontSizeLabel = ViewBindings.findChildViewById(rootView, id);
      if (fontSizeLabel == null) {
        break missingId;
      }

      id = R.id.line_height_decrease;
      MaterialButton lineHeightDecrease = ViewBindings.findChildViewById(rootView, id);
      if (lineHeightDecrease == null) {
        break missingId;
      }

      id = R.id.line_height_increase;
      MaterialButton lineHeightIncrease = ViewBindings.findChildViewById(rootView, id);
      if (lineHeightIncrease == null) {
        break missingId;
      }

      id = R.id.line_height_label;
      TextView lineHeightLabel = ViewBindings.findChildViewById(rootView, id);
      if (lineHeightLabel == null) {
        break missingId;
      }

      id = R.id.margin_size_decrease;
      MaterialButton marginSizeDecrease = ViewBindings.findChildViewById(rootView, id);
      if (marginSizeDecrease == null) {
        break missingId;
      }

      id = R.id.margin_size_increase;
      MaterialButton marginSizeIncrease = ViewBindings.findChildViewById(rootView, id);
      if (marginSizeIncrease == null) {
        break missingId;
      }

      id = R.id.margin_size_label;
      TextView marginSizeLabel = ViewBindings.findChildViewById(rootView, id);
      if (marginSizeLabel == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.text_alignment;
      MaterialButton textAlignment = ViewBindings.findChildViewById(rootView, id);
      if (textAlignment == null) {
        break missingId;
      }

      id = R.id.text_alignment_drop_down;
      ImageView textAlignmentDropDown = ViewBindings.findChildViewById(rootView, id);
      if (textAlignmentDropDown == null) {
        break missingId;
      }

      id = R.id.text_layout;
      ConstraintLayout textLayout = ViewBindings.findChildViewById(rootView, id);
      if (textLayout == null) {
        break missingId;
      }

      id = R.id.theme_dark;
      MaterialButton themeDark = ViewBindings.findChildViewById(rootView, id);
      if (themeDark == null) {
        break missingId;
      }

      id = R.id.theme_light;
      MaterialButton themeLight = ViewBindings.findChildViewById(rootView, id);
      if (themeLight == null) {
        break missingId;
      }

      id = R.id.theme_sepia;
      MaterialButton themeSepia = ViewBindings.findChildViewById(rootView, id);
      if (themeSepia == null) {
        break missingId;
      }

      // Reached only when all 23 lookups found a view; the cast to LinearLayout throws
      // ClassCastException if the layout's root element is of another type.
      return new DialogEpubPreferencesBinding((LinearLayout) rootView, brightnessDecrease,
          brightnessIncrease, brightnessSlider, brightnessSwitch, displayLayout, fontFamily,
          fontFamilyDropDown, fontSizeDecrease, fontSizeIncrease, fontSizeLabel, lineHeightDecrease,
          lineHeightIncrease, lineHeightLabel, marginSizeDecrease, marginSizeIncrease,
          marginSizeLabel, tabLayout, textAlignment, textAlignmentDropDown, textLayout, themeDark,
          themeLight, themeSepia);
    }
    // This turns the int id into a readable name, e.g. "pl.alretix.videopoint:id/theme_sepia", so a
    // broken layout shows which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing at bind time means a returned binding never holds a null view in any of its public
    // fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
