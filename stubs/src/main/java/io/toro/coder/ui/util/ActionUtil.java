// Stand-in for the IDE's io.toro.coder.ui builder of JFace actions.
package io.toro.coder.ui.util;

import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public final class ActionUtil {
	private ActionUtil() {
	}

	public static ActionBuilder newAction(String text) {
		return new ActionBuilder(text);
	}

	public static final class ActionBuilder {
		private String text;
		private String id;
		private String toolTipText;
		private ImageDescriptor image;
		private int accelerator;
		private Runnable onRun = () -> {
		};

		private ActionBuilder(String text) {
			this.text = text;
		}

		public ActionBuilder id(String id) {
			this.id = id;
			return this;
		}

		public ActionBuilder toolTipText(String toolTipText) {
			this.toolTipText = toolTipText;
			return this;
		}

		public ActionBuilder image(ImageDescriptor image) {
			this.image = image;
			return this;
		}

		/** The action the builder makes once the initializer has set it up. */
		public static Action build(Procedure1<? super ActionBuilder> init) {
			ActionBuilder builder = new ActionBuilder(null);
			init.apply(builder);
			return builder.build();
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setImage(ImageDescriptor image) {
			this.image = image;
		}

		public ActionBuilder accelerator(int accelerator) {
			this.accelerator = accelerator;
			return this;
		}

		public ActionBuilder onRun(Runnable onRun) {
			this.onRun = onRun;
			return this;
		}

		public Action build() {
			Action action = new Action(text) {
				@Override
				public void run() {
					onRun.run();
				}
			};
			action.setId(id);
			action.setToolTipText(toolTipText);
			action.setImageDescriptor(image);
			action.setAccelerator(accelerator);
			return action;
		}
	}
}
