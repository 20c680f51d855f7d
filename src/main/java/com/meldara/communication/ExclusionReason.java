package com.meldara.communication;

import java.util.HashMap;

/** 
 排除原因
*/
enum ExclusionReason {
	/**
	 * Codes are not contiguous: 14 and 15 are unused, and the list jumps to 99 and 100.
	 */
	UNKNOWN(-1),
	/// <summary>
	/// 不用排除
	/// </summary>
	GOOD(0),
	/// <summary>
	/// 接收机健康状态为坏
	/// </summary>
	BADHEALTH(1),
	/// <summary>
	/// 已过有效期
	/// </summary>
	OLDEPHEMERIS(2),
	/// <summary>
	/// 错误的偏心近点角
	/// </summary>
	ECCENTRICANOMALY(3),
	/// <summary>
	/// 超出真实近点角范围
	/// </summary>
	TRUEANOMALY(4),
	/// <summary>
	/// 卫星坐标异常
	/// </summary>
	SATCOORDINATEERROR(5),
	/// <summary>
	/// 处于掩模高度角以下
	/// </summary>
	ELEVATIONERROR(6),
	/// <summary>
	/// 闭合差过大
	/// </summary>
	MISCLOSURE(7),
	/// <summary>
	/// 无差分改正数
	/// </summary>
	NODIFFCORR(8),
	/// <summary>
	/// 缺少星历
	/// </summary>
	NOEPHEMERIS(9),
	/// <summary>
	/// 无效的IODE
	/// </summary>
	INVALIDIODE(10),
	/// <summary>
	/// 该频率被锁定
	/// </summary>
	LOCKEDOUT(11),
	/// <summary>
	/// 该频率电量低
	/// </summary>
	LOWPOWER(12),
	/// <summary>
	/// 未跟踪L2频率
	/// </summary>
	OBSL2(13),
	/// <summary>
	/// 无SBAS的电离层校正
	/// </summary>
	NOIONOCORR(16),
	/// <summary>
	/// 未计算该卫星
	/// </summary>
	NOTUSED(17),
	/// <summary>
	/// 无效
	/// </summary>
	NA(99),
	/// <summary>
	/// 不完整的完整性
	/// </summary>
	BAD_INTEGRITY(100);

    private int value;
    private ExclusionReason(int value)
    {
        this.value = value;
        // This uses the same lazy map as Priority. Constants are built before static initializers,
        // so valueMap must stay without an initializer.
        lookupMap().put(value, this);        
    }

    //Reverse-lookup map for getting an enum constant from its value
    private static HashMap<Integer, ExclusionReason> valueMap;
    private static synchronized HashMap<Integer, ExclusionReason> lookupMap()
    {
        if (valueMap == null) {
            valueMap = new HashMap<Integer, ExclusionReason>();
        }
        return valueMap;
    }
    public static ExclusionReason fromValue(int value)
    {
    	ExclusionReason reason = lookupMap().get(value);
        // Unmapped codes such as 14, 15 or anything above 100 give UNKNOWN, as does -1 itself.
        return (reason==null)? ExclusionReason.UNKNOWN : reason;
    }
}
