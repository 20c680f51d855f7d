/*
 * Holds base-station settings as mutable fields with declared defaults, read and written through
 * plain accessors that do no validation. Only the observation filter is copied on write, through
 * its own clone, while enum values are shared as references. clone builds a fresh instance through
 * the same setters, so the copy gets its own filter.
 */
package com.meldara.communication;

/**
 基站设置
**/
class RtkConfig implements Cloneable
{
	/**
	 * RTK基站是否启用状态的标识
	 */
	private boolean enabled = false;
	/**
	 * 定位模式 默认为RTK
	 */
	private FixMode mode = FixMode.RTK;
	/**
	 * 差分数据格式 默认为CMR格式
	 */
	private CorrectionFormat format = CorrectionFormat.CMR;
	/**
	 * 最小卫星高度
	 */
	private int minElevation = 10;
	/**
	 * 启用SBAS
	 */
	private boolean enableSbas = true;
	/**
	 * 启用GLONASS
	 */
	private boolean enableGlonass = true;
	/**
	 * 启用Galileo
	 */
	private boolean enableGalileo = true;
	/**
	 * 丢弃卫星数
	 */
	private int rejectCount = 0;
	/**
	 * 超限信息滤波器
	 */
	private ObservationFilter filter = new ObservationFilter();
	/**
	 * 天线高长度 默认为0.00米
	 */
	private double antennaHeight = 0.00;
	/**
	 * 参考站WGS84椭球高
	 */
	private double heightOffset = 0.000;
	/**
	 * 产品站点使用模型改正
	 */
	private boolean ionoCorrected = false;
	/**
	 * 双频
	 */
	private boolean dualFreq;
	/**
	 * 是否连接移动站后启用基站
	 */
	private boolean fallback;
	
	/**
	 * Leaves every field at its declared default: disabled, RTK, CMR, elevation 10, SBAS, GLONASS
	 * and Galileo on, dual frequency and fallback off.
	 */
	public RtkConfig()
	{
	}
	
	/**
	 * 获取RTK基站是否启用
	 * @return RTK基站是否启用状态的标识，true：启用，false：未启用
	 */
	public final boolean getEnabled()
	{
		return enabled;
	}
    /**
     * 设置RTK基站是否启用状态的标识
     * @param value RTK基站是否启用状态的标识，true：启用，false：未启用
     */
	public final void setEnabled(boolean value)
	{
		enabled = value;
	}

	public final FixMode getMode()
	{
		return mode;
	}
	/**
	 * null is accepted here, and clone passes on whatever is stored.
	 */
	public final void setMode(FixMode value)
	{
		mode = value;
	}

	public final CorrectionFormat getFormat()
	{
		return format;
	}
	public final void setFormat(CorrectionFormat value)
	{
		format = value;
	}

	public final int getMinElevation()
	{
		return minElevation;
	}
	/**
	 * Any int is stored as given; no range is enforced here.
	 */
	public final void setMinElevation(int value)
	{
		minElevation = value;
	}

	public final boolean getDualFreq()
	{
		return dualFreq;
	}
	public final void setDualFreq(boolean value)
	{
		dualFreq = value;
	}

	public final boolean getEnableGlonass()
	{
		return enableGlonass;
	}
	public final void setEnableGlonass(boolean value)
	{
		enableGlonass = value;
	}

	public final boolean getFallback()
	{
		return fallback;
	}
	public final void setFallback(boolean value)
	{
		fallback = value;
	}

	public final boolean getEnableGalileo()
	{
		return enableGalileo;
	}
	public final void setEnableGalileo(boolean value)
	{
		enableGalileo = value;
	}

	public final boolean getEnableSbas()
	{
		return enableSbas;
	}
	public final void setEnableSbas(boolean value)
	{
		enableSbas = value;
	}

	public final int getRejectCount()
	{
		return rejectCount;
	}
	public final void setRejectCount(int value)
	{
		rejectCount = value;
	}

	//超限信息滤波器
	public final ObservationFilter getFilter()
	{
		return filter;
	}
	public final void setFilter(ObservationFilter value)
	{
		// Stores a clone rather than the caller's object, so later edits to the passed filter do
		// not reach this config; a null argument throws NullPointerException.
		filter = (ObservationFilter)value.clone();
	}

	public final double getAntennaHeight()
	{
		return antennaHeight;
	}
	public final void setAntennaHeight(double value)
	{
		antennaHeight = value;
	}

	public final double getHeightOffset()
	{
		return heightOffset;
	}
	public final void setHeightOffset(double value)
	{
		heightOffset = value;
	}

	public boolean getIonoCorrected()
	{
		return ionoCorrected;
	}
	public void setIonoCorrected(boolean value)
	{
		ionoCorrected = value;
	}

	@Override
	public Object clone() 
	{
		// Copies through the accessors instead of Object.clone, so a field not listed here keeps
		// its default in the copy; each field added to the class needs a line here.
		RtkConfig other = new RtkConfig();
        
		other.setEnabled(this.getEnabled());
		other.setMode(this.getMode());
		other.setFormat(this.getFormat());
		other.setMinElevation(this.getMinElevation());
		other.setEnableGalileo(this.getEnableGalileo());
		other.setEnableGlonass(this.getEnableGlonass());
		other.setEnableSbas(this.getEnableSbas());
		other.setFallback(this.getFallback());
		other.setDualFreq(this.getDualFreq());
		other.setRejectCount(this.getRejectCount());
		// Goes through setFilter, so the copy and this instance never share one filter object.
		other.setFilter(this.getFilter());
		other.setAntennaHeight(this.getAntennaHeight());
		other.setHeightOffset(this.getHeightOffset());
		
		other.setIonoCorrected(this.getIonoCorrected());
        return other;
    }
}
