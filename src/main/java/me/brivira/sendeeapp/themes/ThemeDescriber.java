/*
 * Reads a theme's style_describer.txt, parses it as one JSON object, and exposes colour strings,
 * parsed int colours and a splash image URL as public fields. Construct it with a context, theme
 * id and sub-theme name, then call parseFromFile before reading the color_ fields or
 * getMySplashImageUrl. Keys present in the file replace the hex defaults, and each of the string
 * values is then converted with Color.parseColor.
 */
package me.brivira.sendeeapp.themes;

import android.content.Context;
import android.graphics.Color;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import me.brivira.sendeeapp.FolderManager;

import org.json.JSONObject;

public class ThemeDescriber {
	
	/**
	 * Hex defaults, kept for any colour the file leaves out. The int color_ fields stay 0 until
	 * parseFromFile succeeds.
	 */
	public String text_01 = "#FFFFFF";
	public String text_inv_2 = "#FFFFFF";
	public String text_vari_1 = "#FFFFFF";
	public String text_vari_2 = "#FFFFFF";
	public String primary_1 = "#FFFFFF";
	public String primary_2 = "#FFFFFF";
	public String complementary_1 = "#FFFFFF";
	public String complementary_2 = "#FFFFFF";
	public String background = "#FFFFFF";
	public String name_1 = "#FFFFFF";
	public String name_2 = "#FFFFFF";

    public int color_text_01;
    public int color_text_inv_2;
    public int color_text_vari_1;
    public int color_text_vari_2;
    public int color_primary_1;
    public int color_primary_2;
    public int color_complementary_1;
    public int color_complementary_2;
    public int color_background;
    public int color_name_1;
    public int color_name_2;

	/**
	 * Null until parseFromFile reads the file. It is reset to null whenever the file lacks the key
	 * or sets it to JSON null.
	 */
	public String my_splash_image_url;
	
	/**
	 * Kept only to locate the theme folder when parseFromFile runs.
	 */
	private Context context;
	private long themeId;
	private String subThemeName;

	/**
	 * Only stores the arguments; no file is read until parseFromFile is called.
	 */
	public ThemeDescriber(Context context, long themeId, String subThemeName) {
        this.context = context;
		this.themeId = themeId;
		this.subThemeName = subThemeName;
	}
	
	/**
	 * Any exception is swallowed: a missing file, malformed JSON, or a colour string
	 * Color.parseColor rejects. Fields assigned before the failing line keep their new values, and
	 * later ones keep their old values. For example, if primary_1 is "blue-ish", parseColor throws
	 * at that line, so color_text_01 through color_text_vari_2 are set and color_primary_1 onward
	 * stay 0.
	 */
	public void parseFromFile() {
		try {
			// readFromFile returns null when the folder or file is missing. Building a JSONObject
			// from null then throws, so every field stays as it was.
			JSONObject jsonObject = new JSONObject(readFromFile(context, themeId, subThemeName));

			// isNull is true both for a missing key and for JSON null: either case leaves a colour
			// at its hex default and stores null as the splash URL.
			this.my_splash_image_url = jsonObject.isNull("my_splash_image_url")? null : jsonObject.optString("my_splash_image_url");
			// optString gives text even for non-string JSON values. For example, the number
			// 16777215 becomes "16777215", which Color.parseColor later rejects because it has no
			// leading '#'.
			this.text_01 = jsonObject.isNull("text_01")? text_01 : jsonObject.optString("text_01");
			this.text_inv_2 = jsonObject.isNull("text_inv_2")? text_inv_2 : jsonObject.optString("text_inv_2");
			this.text_vari_1 = jsonObject.isNull("text_vari_1")? text_vari_1 : jsonObject.optString("text_vari_1");
			this.text_vari_2 = jsonObject.isNull("text_vari_2")? text_vari_2 : jsonObject.optString("text_vari_2");
			this.primary_1 = jsonObject.isNull("primary_1")? primary_1 : jsonObject.optString("primary_1");
			this.primary_2 = jsonObject.isNull("primary_2")? primary_2 : jsonObject.optString("primary_2");
			this.complementary_1 = jsonObject.isNull("complementary_1")? complementary_1 : jsonObject.optString("complementary_1");
			this.complementary_2 = jsonObject.isNull("complementary_2")? complementary_2 : jsonObject.optString("complementary_2");
			this.background = jsonObject.isNull("background")? background : jsonObject.optString("background");
			this.name_1 = jsonObject.isNull("name_1")? name_1 : jsonObject.optString("name_1");
			this.name_2 = jsonObject.isNull("name_2")? name_2 : jsonObject.optString("name_2");

            // parseColor accepts "#RRGGBB", "#AARRGGBB" and some colour names. The default
            // "#FFFFFF" becomes -1 (0xFFFFFFFF) because a six-digit value gets full alpha added.
            this.color_text_01 = Color.parseColor(text_01);
            this.color_text_inv_2 = Color.parseColor(text_inv_2);
            this.color_text_vari_1 = Color.parseColor(text_vari_1);
            this.color_text_vari_2 = Color.parseColor(text_vari_2);
            this.color_primary_1 = Color.parseColor(primary_1);
            this.color_primary_2 = Color.parseColor(primary_2);
            this.color_complementary_1 = Color.parseColor(complementary_1);
            this.color_complementary_2 = Color.parseColor(complementary_2);
            this.color_background = Color.parseColor(background);
            this.color_name_1 = Color.parseColor(name_1);
            this.color_name_2 = Color.parseColor(name_2);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Meaningful only after parseFromFile; it is null before that or when the key is absent.
	 */
	public String getMySplashImageUrl() {
		return this.my_splash_image_url;
	}

	/**
	 * Returns the whole file with each line followed by '\n'. It returns null if the folder or
	 * style_describer.txt is missing or if reading fails.
	 */
	private String readFromFile(Context context, long themeId, String subThemeName) {
        String folderPath = FolderManager.getThemeFolderPath(context, themeId, subThemeName);
        File folder = new File(folderPath);

        if (folder.exists()) {

            File styleDescriber = new File(folder, "style_describer.txt");
            if (styleDescriber.exists()) {
                StringBuilder text = new StringBuilder();
                try {
                    // FileReader decodes the file with the platform's default charset.
                    BufferedReader br = new BufferedReader(new FileReader(styleDescriber));
                    String line;

                    while ((line = br.readLine()) != null) {
                        // readLine strips line terminators, so '\n' is added back; "a\r\nb" comes
                        // back as "a\nb\n".
                        text.append(line).append('\n');
                    }
                    br.close();
                }
                catch (IOException e) {
                    // Any text read before the error is discarded, and the caller sees null just
                    // as for a missing file.
                    return null;
                }
                return text.toString();
            }

        }

        return null;

	}

}
