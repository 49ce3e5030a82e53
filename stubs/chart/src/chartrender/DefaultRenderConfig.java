// Small stand-in for the chart library used by SimpleTrendActivity.
package chartrender;

/** A RenderConfig with the default styling (blue line, 3 px wide, not discrete). */
public class DefaultRenderConfig extends RenderConfig {
}
