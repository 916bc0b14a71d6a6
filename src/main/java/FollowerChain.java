/*
 * Moves a leader actor through a circular queue of 100 route commands and makes up to four other
 * actors trail it using a 20-entry ring of the leader's past states. A caller fills route and
 * routeEnd, then each tick calls stepRoute or updateRouteDirection to set the leader's velocity.
 * It also calls updateFollowers, which records the leader's state, replays delayed entries onto
 * each follower and ticks the leader. Slot 0 of followers holds the leader after the Actor
 * constructor, so member-only loops start at 1. teleportTo, resetTo and handleArrival move the
 * whole group at once, and draw paints either the group or a battle animation.
 */
import javax.microedition.lcdui.Graphics;

public final class FollowerChain
{
  //追随者
  Actor[] followers;
  //主控角色
  Actor owner;
  //为真时只在主控位置画特效动画
  public boolean inBattle = false;
  public boolean inGrid = false;
  //随从数
  int followerCount = 0;
  //停止路由的tick数
  private int stallCount = 0;

	/**************************************************************************
	*  构造函数
	**************************************************************************/
  public FollowerChain()
  {
    //主控状态记录
    history = null;

    //随从延时
    delays = null;

    //记录指针
    historyIndex = 0;

    followers = null;

    //主控指向空
    owner = null;

    //随从数设为0
    followerCount = 0;

    //100个路由项
    route = new int[100][3];

    //最多5个成员
    followers = new Actor[5];
    // After this constructor owner, history and delays stay null, so recordState, updateFollowers
    // and anything reading owner need the Actor constructor instead.
    followerCount = 0;
  }

	/*-----------------------------------------------------------------------
	*  构造函数1
	-----------------------------------------------------------------------*/
  public FollowerChain(Actor owner)
  {
    //主控状态记录
    history = null;

    //随从延时
    delays = null;

    //记录指针
    historyIndex = 0;

    followers = null;

    //主控指向空
    this.owner = null;

    //随从数设为0
    followerCount = 0;

    //100个路由项
    route = new int[100][3];

    //最多5个成员
    followers = new Actor[5];
    // The leader counts as a member, so followerCount starts at 1 and at most four followers can
    // join.
    followerCount = 1;
    //主控成为第一成员
    followers[0] = owner;
    this.owner = owner;

    //20条主控状态记录
    history = new int[20][4];
    // Each history row holds state, direction, x and y; historyIndex is the next slot to write.
    historyIndex = 0;

    //5个成员的延时
    delays = new int[5];
    //主控角色延时
    delays[0] = 0;
    // A delay is how many history entries a follower lags; updateFollowers grows it from 1 toward
    // 4 times the follower's slot.
    for(int i = 1; i < this.delays.length; i++) {
        //各随从延时设为1
    	delays[i] = 1;
    }
  }

	/*-----------------------------------------------------------------------
	*  增加成员
	-----------------------------------------------------------------------*/
  public final void addFollower(Actor actor)
  {
    //成员已满
    if (this.followerCount >= 5)
    {
      // A full group silently ignores the new actor.
      return;
    }

    //查看所有成员
    for (int i = 0; i < followerCount; i++)
    {
      //不可以添加已经在队伍中的成员
      if (followers[i].id == actor.id)
      {
        // Actors are matched by id, so re-adding one already present, the leader included, does
        // nothing.
        return;
      }
    }

    //把新增成员添加入成员列表
    this.followers[followerCount] = actor;
    //随从者+1
    followerCount += 1;
    //新增成员位置=主控位置
    actor.posX = this.owner.posX;
    // The newcomer starts on the leader's spot and later takes positions from the history ring in
    // updateFollowers.
    actor.posY = this.owner.posY;
  }

	/*-----------------------------------------------------------------------
	*  处理角色路由
	-----------------------------------------------------------------------*/
    public final void stepRoute()
	{
		//如果角色没有路线项
		if(route[routeIndex][0] == 0)
		{
			//停止路由的tick数
			stallCount = 0;

			//呆在原地！
			return;
    	}

		//角色位置未变则增加1个停驻tick
		if(owner.prevX == owner.posX && owner.posY == owner.prevY)
		{
			// route[k][0] is the command, [1] and [2] its target x and y, and command 0 means no
			// item; an unchanged position since prevX/prevY counts as a still tick.
			stallCount++;
    	}

		//停驻3个tick以上直接放到目标位置
		if(stallCount >= 3)
		{
			// After 3 still ticks the leader is placed on the target, so the arrival check below
			// succeeds in this same tick.
			owner.posX = route[routeIndex][1];
			owner.posY = route[routeIndex][2];
    	}

		//最后一个路由项
		int i = ((routeEnd - 1) >= 0) ? (routeEnd - 1) : 99;

  		//下个路由项
  		int j = ((routeIndex + 1) < 100) ? (routeIndex + 1) : 0;

		//只剩当前一个行走项，且上次不是下个项
		if((i == routeIndex) &&
			(route[routeIndex][0] == 1) &&
			(lastIndex != j))
	  	{
			//停止路由的tick数
			stallCount = 0;

			//呆在原地！
			return;
		}

	    //按路由命令处理
		switch(route[routeIndex][0])
		{
			// These commands need no extra action; the horizontal steering below still moves the
			// leader toward the target.
			case 1:
			case 5:
			case 6:
			case 8:
			case 12:
			default:
				//不做任何事情
				break;

			case 2:
				// The first tick of a jump item enters state 2 with jumpSpeed; later ticks cap a
				// positive velY at the remaining vertical distance so the leader lands on the
				// target y, e.g. target y 1000, posY 990 and velY 24 give velY 10.
				if(owner.state != 2)
				{
					//进入跳跃状态
					owner.setState((byte)2);

					//启动计时器
					owner.velY = GameUtil.jumpSpeed;
		    	}
				else
				{
					//计时器不超过到目标的纵向距离
		      		if(owner.velY > 0 && (route[routeIndex][2] - owner.posY) < owner.velY)
		      		{
						owner.velY = route[routeIndex][2] - owner.posY;
		      		}
		    	}
				break;

	      	case 4:
				leftMap = true;
				break;

			case 3:
				//直接放到坐标X，Y
				owner.posX = route[routeIndex][1];
				owner.posY = route[routeIndex][2];
				break;

			case 9:
			// Both commands move every member without the effect; 11 also ends the battle display
			// that command 10 starts.
			case 11:
				//传送到坐标X，Y
			    teleportTo(route[routeIndex][1], route[routeIndex][2], false);
				if(route[routeIndex][0] == 11)
				{
					inBattle = false;
				}
			    break;

			case 10:
				inBattle = true;
				break;

		    // After a teleport with effect the whole history is overwritten with the new spot, so
		    // followers replaying delayed entries don't walk back from the old place.
		    case 7:
				//传送到坐标X，Y
				teleportTo(route[routeIndex][1], route[routeIndex][2], true);

				//记录角色状态
				recordState();
				break;
  	    }

	    //水平速度不超过行走速度
		if(route[routeIndex][1] > owner.posX)
		{
			// velX is walkSpeed toward the target, or the exact remaining difference when that is
			// shorter, so the leader stops on target x; e.g. with walkSpeed 8 and the target 5
			// units to the left, velX is -5.
			if ((route[routeIndex][1] - owner.posX) >= GameUtil.walkSpeed)
			{
				//就设置成移动速度
				owner.velX = GameUtil.walkSpeed;
			}
			else
			{
				//直接设置为X的差
				owner.velX = (route[routeIndex][1] - owner.posX);
			}
	    }
	    else if ((route[routeIndex][1] - owner.posX) <= -GameUtil.walkSpeed)
		{
			owner.velX = -GameUtil.walkSpeed;
	    }
	    else
		{
			owner.velX = (route[routeIndex][1] - owner.posX);
		}

	    //到达当前路由项的目标
	    if ((owner.posX == route[routeIndex][1]) && (owner.posY == route[routeIndex][2]))
	    {
	    	// k is two items past the current one, wrapping at 100; e.g. routeIndex 98 and
	    	// routeEnd 0 give k = 100 - 100 = 0, so in looping mode reachedEnd is set.
	    	int k = routeIndex + 2;
	    	if (k >= 100)
			{
				k -= 100;
	    	}

	    	if ((looping) && (k == routeEnd))
			{
				//表示停止了
	    		reachedEnd = true;
	    	}

			owner.setState((byte)0);

			//一切均停止
			stepDone = true;
			owner.velX = 0;
			owner.velY = 0;

			//初始化停止tick数
			stallCount = 0;
	    }

		// stepDone is only set by the arrival branch above, so the item is consumed in the same
		// tick: its command is cleared to 0 and the index advances with wrap unless it already
		// equals routeEnd.
		if(stepDone)
	    {
			//做好下个项目准备
			stepDone = false;
			route[routeIndex][0] = 0;
			if(routeIndex != routeEnd)
			{
				routeIndex += 1;
				if(routeIndex >= 100)
				{
					routeIndex = 0;
				}
		    }
			//循环模式下到头了
			else if (looping)
			{
				reachedEnd = true;
			}
		}
  }

	/*-----------------------------------------------------------------------
	*  检查成员等级是否都达到要求
	-----------------------------------------------------------------------*/
	public final boolean checkFollowersReady(int targetId)
	{
		// Entry type 9 for targetId gives a map id, and entry type 6 for that map gives a required
		// level; every member, the leader included, must reach it.
		SettingsRecord targetRecord = (SettingsRecord)SlotStore.getInstance().getEntry((byte)9, targetId, true);

	    ConfigEntry levelRecord = (ConfigEntry)SlotStore.getInstance().getEntry((byte)6, targetRecord.targetMapId, true);

	    boolean ready = true;

	    // Stored whether or not the check passes.
	    GameUtil.doorTargetMapId = targetRecord.targetMapId;

		//有成员等级不足则不通过
	    for(int i = 0; i < followerCount; i++)
	    {
	    	if (followers[i].level < levelRecord.level)
	    	{
	    		ready = false;

	    	    //跳出循环
	    	    break;
	    	}
		}

	    // Both records are released after the loop, whatever the result.
	    targetRecord.release(true);

	    levelRecord.release(true);

		//返回
		return ready;
  }

	/**************************************************************************
	*  绘制主控和随从
	**************************************************************************/
	public final void draw(Graphics g)
	{
		int i;

		// In battle only the battle sprite is drawn at the leader, with its position shifted right
		// by 7 and offset by the scroll; animFrame advances once per call and wraps to 0 at the
		// sequence length.
		if (inBattle)
		{
			//在主控位置画动画当前帧
			GameUtil.inWarSprite.drawSequencePart
  			(
  				g,
  				(owner.posX >> 7) - GameUtil.scrollX,
  				(owner.posY >> 7) - GameUtil.scrollY,
  				0,
  				animFrame,
  				0
  			);

			//下一帧
			animFrame ++;

			//播完则从第0帧重新开始
			if (animFrame >= GameUtil.inWarSprite.getSequenceLength(0))
			{
				animFrame = 0;
			}
		}
		else
		{
			//画所有角色
			for (i = followerCount - 1; i >= 0; i--)
			{
					//获取该角色
					Actor actor = followers[i];

					// Members are drawn from the last slot to the first, so the leader in slot 0
					// is painted over its followers. For the chain held in GameUtil.followerChain,
					// unless alwaysDraw is set, setting choice 2 must be 1; other chains always
					// draw.
					if (GameUtil.followerChain == this && !GameUtil.alwaysDraw)
					{
						//按设置决定是否绘制
						if (GameUtil.settingChoices[2] == 1)
						{
							actor.drawInView
							(
								g,
								GameUtil.getScrollX(),
								GameUtil.getScrollY()
							);
						}
					}
					else
					{
						actor.drawInView
						(
							g,
							GameUtil.getScrollX(),
							GameUtil.getScrollY()
						);
					}
			}
		}
	}

	/**************************************************************************
	*  搜索随从者
	**************************************************************************/
  public final Actor findFollower(int id)
  {
    //查看除主控外的所有成员
    for (int i = 1; i < followerCount; i++)
    {
      // Starts at slot 1, so the leader's id never matches; null when no follower has the id.
      if (followers[i].id == id)
      {
	    //返回成员
	    return followers[i];
      }
    }

	//找不到成员
	return null;
  }

	/**************************************************************************
	*  成员当前最小级别
	**************************************************************************/
  public final int minFollowerLevel()
  {
    // Returned unchanged when the group is empty, as after the no-argument constructor.
    int minLevel = 99999;

	//查看所有成员
    for(int i = 0; i < followerCount; i++)
    {
      	if(followers[i].level < minLevel)
      	{
			minLevel = followers[i].level;
      	}
    }

	return minLevel;
  }

	/**************************************************************************
	*  当前主控角色id
	**************************************************************************/
  public final int getOwnerId()
  {
    return owner.id;
  }

	/**************************************************************************
	*  按路由项设置主控水平速度，没有后续路由项时返回false
	**************************************************************************/
  public final boolean updateRouteDirection()
  {
    // Steers only x, using the leader's own moveSpeed. Once the leader's x equals the current
    // target x the index advances, wrapping at 100. Reaching routeEnd returns false and leaves
    // velX unchanged.
    int step = owner.moveSpeed;

	//已到当前路由项的X
    if(owner.posX == route[routeIndex][1])
    {
		//路由项递进+1
      	routeIndex += 1;

		//路由项重新开始
    	if(routeIndex >= 100)
    	{
			routeIndex = 0;
    	}
    }

	//已经在终点
    if (routeIndex == routeEnd)
    {
    	return false;
    }

	//角色在目标右侧
    if (owner.posX > route[routeIndex][1])
    {
      owner.velX = -step;
      //距离小于一步则直接走到目标
      if ((owner.posX - route[routeIndex][1]) < step)
      {
        owner.velX = (route[routeIndex][1] - owner.posX);
      }
    }
	//角色在目标左侧
    else if (owner.posX < route[routeIndex][1])
    {
      owner.velX = step;
      //距离小于一步则直接走到目标
      if ((route[routeIndex][1] - owner.posX) < step)
      {
        owner.velX = (route[routeIndex][1] - owner.posX);
      }
    }
    else
    {
      // The target x equals the current x even after advancing; unless the item is command 12 or
      // stepX is 0, the leader turns around, then stands still.
      if ((route[routeIndex][0] != 12) && (owner.stepX != 0))
      {
        if (owner.direction == 0)
        {
		  owner.setDirection((byte)1);
        }
        else
        {
		  owner.setDirection((byte)0);
        }
      }

	  //不走动
      owner.velX = 0;
    }

	return true;
  }

	/**************************************************************************
	*  移除随从
	**************************************************************************/
	public final Actor removeFollower(int id)
	{
	    // Slot 0 is skipped, so the leader can't be removed; later members shift down to keep the
	    // prefix packed and the freed last slot is nulled.
	    Actor removed = null;

	    //查看除主控外的所有成员
	    for(int i = 1; i < followerCount; i++)
	    {
	    	if(followers[i].id == id)
	    	{
		        removed = followers[i];

		        //后面的成员前移
	    		for(int j = i; j < followerCount - 1; j++)
	    		{
	    			followers[j] = followers[(j + 1)];
		    	}

	    		followerCount -= 1;

	    		//清空最后一位
	    		followers[followerCount] = null;

	    	    //找到退出返回
	    		break;
	    	}
		}
	    //找不到时返回空
	    return removed;
	}

	/**************************************************************************
	*  记录角色状态
	**************************************************************************/
	public final void recordState()
	{
		//用主控当前状态填满20条记录
		for(int i = 0; i < 20; i++)
		{
			// Every entry gets the same snapshot, so whatever delay a follower has, it reads the
			// leader's current state.
			history[i][0] = owner.state;
			history[i][1] = owner.getDirection();
			history[i][2] = owner.posX;
			history[i][3] = owner.posY;
		}
	}

  /**
   * 传送所有成员到一个地点
   */
	public final void teleportTo(int x, int y, boolean withEffect)
	{
    if(x >= GameUtil.gameMap.mapWidth << 11 || x <= 0 || y <= 0 || y >= GameUtil.gameMap.mapRows << 11)
    {
      //坐标错误
      new StringBuffer().append("瞬移").append(owner.id).append(owner.label).append("坐标错误").toString();
    }

    // Every member, the leader included, is moved through Actor.moveTo with the same target and
    // effect flag.
    for(int i = 0; i < this.followerCount; i++)
    {
      new StringBuffer().append(this.followers[i].label).append("瞬移到").append(x >> 7).append(",").append(y >> 7).toString();
      this.followers[i].moveTo(x, y, withEffect);
    }
	}

	/**************************************************************************
	*  所有成员放到一个地点并清空路由
	**************************************************************************/
	public final void resetTo(int x, int y)
    {
      if ((x >= (GameUtil.gameMap.mapWidth << 11)) || (x <= 0) || (y <= 0) || (y >= (GameUtil.gameMap.mapRows << 11)))
      {
        new StringBuffer().append("重置").append(this.owner.id).append(this.owner.label).append("坐标错误").toString();
      }

      // Unlike teleportTo, positions are written directly and state forced to 0, except that the
      // GameUtil.player member keeps its state when viewMode is 1.
      for (int i = 0; i < followerCount; i++) {
        Actor member = this.followers[i];		                   //取第i个成员
        member.posX = x;
        member.posY = y;
        //玩家自己在模式1下不改状态
        if(GameUtil.viewMode != 1 || member != GameUtil.player) {
          member.setState((byte)0);
        }
      }
      // Zero indexes and a fresh all-zero table empty the route, so stepRoute then sees command 0
      // and does nothing.
      this.routeEnd = this.routeIndex = 0;
      this.route = new int[100][3];
	}

	/**************************************************************************
	*  到达处理
	**************************************************************************/
	public final void handleArrival()
	{
		// Acts only while items remain and looks at the last queued item: 4 and 5/6 pass the
		// leader's id to SquadManager without moving anyone, while 10 and every other command
		// place the group on that item's target, setting or clearing inBattle.
		if (routeIndex != routeEnd)
		{
			//最后一个路由项
			int i = ((routeEnd - 1) >= 0) ? (routeEnd - 1) : 99;
			switch(route[i][0])
			{
				case 4:
					SquadManager.removeById(owner.id);
					return;

				case 5:
				case 6:
					SquadManager.removeMember(owner.id);
					return;

				case 10:
					inBattle = true;

					//移动角色到xy坐标
					resetTo(route[i][1], route[i][2]);
					return;

				default:
					inBattle = false;

					//移动角色到xy坐标
					resetTo(route[i][1], route[i][2]);
			}
		}
	}

	/**************************************************************************
	*  更新随从者
	**************************************************************************/
	public final void updateFollowers()
	{
	    //最近一条记录
	    int i = historyIndex - 1;

	    // Index of the newest entry, wrapping from 0 to 19.
	    if (i < 0)
	    {
	    	//重新开始
	    	i = 19;
	    }

		  //主控状态与最近记录不同时记录新状态
		  if( !(history[i][2] == owner.posX) ||
			  !(history[i][3] == owner.posY) ||
			  !(
				  (history[i][0] == 0) || (0 == owner.state)
			   )
			  ||
			  !(history[i][1] == owner.getDirection())
	      )
	    {
			// A new entry is written when the leader's x, y or direction differs from the newest
			// one, or when both the stored and current states are non-zero; a leader idle in place
			// adds nothing.
			history[historyIndex][0] = owner.state;
			history[historyIndex][1] = owner.getDirection();
			history[historyIndex][2] = owner.posX;
			history[historyIndex][3] = owner.posY;
			historyIndex += 1;

			if (historyIndex >= 20)
			{
				//指针回到0
				historyIndex = 0;
    	    }
    	}
    	else
    	{
      		//主控未动时，跳跃中的随从缩短延时
      		for(int j = 1; j < 5; j++)
      		{
      			// When nothing is recorded, each jumping follower whose delay is above 1 moves one
      			// entry closer to the newest, letting it catch up.
      			if ((followers[j] == null) ||
					(followers[j].state != 2) ||
					(delays[j] <= 1))
      			{
					continue;
      			}

      			delays[j] -= 1;
    	    }
    	}

		//遍历所有随从
	    for(i = 1; i < followerCount; i++)
	    {
	    	//按延时取记录
	    	int j = historyIndex - delays[i];

	    	// Wraps into the ring, e.g. historyIndex 3 and delay 8 give j = -5 + 20 = 15.
	    	if (j < 0)
	    	{
	        	j += 20;
	    	}

	    	Actor follower = followers[i];

	    	//延时未满且不在跳跃：主控活动时延时加1
	    	if ((delays[i] < i << 2) && (follower.state != 2))
	    	{
	    		// While the delay is below 4 times the slot (4 for slot 1, 16 for slot 4) and the
	    		// follower isn't jumping, it stays put and its delay grows by one per tick of
	    		// leader activity, spacing followers along the trail.
	    		if (owner.state != 0)
	    		{
	    			delays[i] += 1;
	    		}
	    	}
	    	//否则按记录跟随
	    	else if ((follower.state == 2) || (owner.state != 0))
	    	{
				// Once spaced, or while jumping, the follower copies state, direction and position
				// from the delayed entry; setState runs only on a change, and any non-zero
				// direction becomes 1.
				if (follower.state != history[j][0])
        		{
					follower.setState((byte)history[j][0]);
        		}

        		if (history[j][1] == 0)
        		{
					follower.setDirection((byte)0);
        		}
        		else
        		{
					follower.setDirection((byte)1);
        		}

				follower.posX = history[j][2];
				follower.posY = history[j][3];
	    	}

	    	//主控待命时随从也改为待命
	    	if ((delays[i] <= i << 2) &&
	    		(follower.state != 2) &&
				(owner.state == 0) &&
				(follower.state != 0))
	    	{
				// With the leader idle, a settled follower that isn't jumping is also set idle.
				follower.setState((byte)0);
	    	}

	    	//刷新随从
			follower.nextFrame();
	    }

	    //主控更新
		owner.tick();

		// For a leader of type code 5, each member whose loaded flag is false counts ticks and,
		// past 50, sets GameUtil.queryId and sends message 275; the reset to -50 makes a repeat
		// wait another 101 ticks.
		if (owner.typeCode == 5)
		{
			for(i = 0; i < followerCount; i++)
			{
				Actor member = followers[i];

				if (!member.loaded)
				{
					member.queryTicks += 1;
					if (member.queryTicks > 50)
					{
						GameUtil.queryId = member.id;

						Network.send(275);

						member.queryTicks = -50;
					}
				}
			}
		}
	}

  	private int[][] history;
  	private int historyIndex;
  	public int[][] route;
  	/**
  	 * Compared with the index after routeIndex in stepRoute to decide whether a lone final walk
  	 * item is held back.
  	 */
  	public int lastIndex;
  	public int routeIndex;
  	/**
  	 * Index just past the last queued item; routeIndex equal to it means nothing is left.
  	 */
  	public int routeEnd;
  	public boolean looping;
  	public boolean leftMap;
  	public boolean reachedEnd;
  	/**
  	 * Per-slot lag in history entries; updateFollowers never reads slot 0.
  	 */
  	private int[] delays;
  	private boolean stepDone;
  	private byte animFrame;
  	public int serial = 0;

  static
  {
    //命令名称
    String[] signal =
    {
		 "无",  "走",  "跳",  "进入",
	    "离开", "走离", "跳离", "传送",
	    "传送离开", "重置", "进入战斗", "离开战斗"
    };
  }
}
