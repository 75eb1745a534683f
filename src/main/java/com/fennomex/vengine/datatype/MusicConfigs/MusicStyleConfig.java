package com.fennomex.vengine.datatype.MusicConfigs;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the Indian music styles: ragas and talas as loaded by Gson, with lookups by id.
 */
public abstract class MusicStyleConfig {

	/**
	 * Item type of every pick list.
	 */
	public interface DisplayMusicStyleConfigItem {
		int getId();

		String getDisplayName();

		String getImageSrc();

		boolean isEnabled();
	}

	/**
	 * JSON fields shared by every selectable item; "default" marks the preselected one.
	 */
	public static abstract class ConfigItem implements DisplayMusicStyleConfigItem {
		private int id;
		private String name;
		private String displayName;
		private String imageSrc;
		private boolean enabled = true;
		@SerializedName("default")
		private boolean isDefault;

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getImageSrc() {
			return imageSrc;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public boolean isDefault() {
			return isDefault;
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + " [id=" + id + ", name=" + name + "]";
		}
	}

	protected Tala[] talas;

	protected abstract Raga[] getRagaArray();

	/**
	 * Enabled ragas, or all with includeDisabled; only the one named name when name is not null.
	 */
	public List<DisplayMusicStyleConfigItem> getRagas(String name, boolean includeDisabled) {
		List<DisplayMusicStyleConfigItem> ret = new ArrayList<DisplayMusicStyleConfigItem>();
		for (Raga raga : getRagaArray()) {
			if ((includeDisabled || raga.isEnabled()) && (name == null || name.equals(raga.getName()))) {
				ret.add(raga);
			}
		}
		return ret;
	}

	public Raga getRaga(int id) {
		return find(getRagaArray(), id, null);
	}

	public Raga getDefaultRaga() {
		return find(getRagaArray(), -1, null);
	}

	public List<DisplayMusicStyleConfigItem> getTalas() {
		return enabled(talas);
	}

	public Tala getTala(int id) {
		return find(talas, id, null);
	}

	public Tala getDefaultTala() {
		return find(talas, -1, null);
	}

	/**
	 * Names for the 12 pitch classes from C, spelled for the raga; here the mappings as they are.
	 */
	public String[] getNoteMappingDisplayNames(String[] mappings, Raga raga) {
		return mappings;
	}

	/**
	 * First item with the id, or with the name when name is given, or the default one when id is -1.
	 */
	static <T extends ConfigItem> T find(T[] items, int id, String name) {
		for (T item : items) {
			if (name != null ? name.equals(item.getName()) : (id < 0 ? item.isDefault() : item.getId() == id)) {
				return item;
			}
		}
		return null;
	}

	static List<DisplayMusicStyleConfigItem> enabled(ConfigItem[] items) {
		List<DisplayMusicStyleConfigItem> ret = new ArrayList<DisplayMusicStyleConfigItem>();
		for (ConfigItem item : items) {
			if (item.isEnabled()) {
				ret.add(item);
			}
		}
		return ret;
	}
}
