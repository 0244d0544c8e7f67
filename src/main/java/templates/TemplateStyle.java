package templates;

/**
 * The look of a native-ad template. No style is set yet, so a built style keeps the template's own
 * look.
 */
public class TemplateStyle {

    public static class Builder {
        public TemplateStyle build() {
            return new TemplateStyle();
        }
    }
}
